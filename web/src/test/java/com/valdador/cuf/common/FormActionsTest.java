/*
 * Verifies every form action class in one comparison. Each line of DECLARATIONS names a class
 * below com.valdador.cuf.common and its expected declaration, declaration() rebuilds that line
 * from the ComponentRegistry entry, and the concatenated rebuilt lines must equal the block
 * exactly. In the text block, a backslash at line end joins the next line without a newline, so
 * each declaration is one logical line, and the shared indentation is stripped. The block ends
 * with a newline, matching the "\n" each rebuilt line carries, and a new action needs its line
 * written in the order the rendering produces.
 */
package com.valdador.cuf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.ParameterDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The form actions of 010_valdador: declarations whose behaviour is a script the platform runs in the form. */
class FormActionsTest {

    /**
     * Class (below com.valdador.cuf.common) | id, script, destinations ("kind:parameter"),
     * parameters ("id:type", "?" when optional) and context variables ("#id:type").
     */
    private static final String DECLARATIONS = """
                appearance.actions.HideRows | hide-rows scripts/actions/hide-rows.js variableSet:null column:variable \
                value:string
                db.action.AddEditDBDataWindow | insck-add-edit-db-data-window scripts/actions/insck-add-edit-db-data-window.js \
                button:null dbName:string queryName:string existQueryParams:string[] existQueryParamsTypes:string[] \
                equalQueryParams:string[] equalQueryParamsTypes:string[] addQueryParams:string[] addQueryParamsTypes:string[] \
                updateQueryParams:string[] updateQueryParamsTypes:string[] windowName:string addQuestion:string \
                updateQuestion:string addButtonText:string updateButtonText:string forwardButtonText:string \
                cancelButtonText:string
                db.action.GetDataFromPredefinedQueryAction | processdata-from-query-action scripts/actions/data-from-query.js \
                variable:null button:null form:null database:string queryTable:string? queryName:string queryParams:string[]? \
                targetVariables:variable[] dynamicTableId:string? multiVals:string? overwrite:boolean
                documents.actions.GenerateDocument | generate-document scripts/actions/generate-document.js button:null \
                format:string? show:boolean? message:string? documentClass:string? template:string? attachToProcess:boolean? \
                newVersion:boolean?
                general.actions.ClearVariableOnChange | clear-variable-on-change scripts/actions/clear-variable-on-change.js \
                variable:null expectedValue:string variables:variable[]
                general.actions.ClearWithoutInit | clear-without-init scripts/actions/clear-without-init.js variable:null \
                button:null variables:variable[]
                general.actions.EditionVariables | edition-variables scripts/actions/edition-variables.js form:null \
                variable:null variableSet:null variables:variable[]? contextCondition:function? enableEdit:boolean \
                #currentRow:integer
                general.actions.SetVariables | set-variables-action scripts/actions/set-variables-action.js form:null \
                button:null variables:variable[] values:string[] initiation:boolean whileChange:boolean noInit:boolean
                popups.actions.LeaveComment | leave-comment scripts/actions/leave-comment.js button:button
                processdoc.actions.SetSequencedDocNo | set-seqdocno scripts/actions/set-sequenced-docno.js variable:null \
                format:string sequenceName:string?
                table.actions.BlockColumnEdit | block-column-edit scripts/actions/block-column-edit.js variableSet:null \
                columns:variable[]
                table.actions.CalculateColumns | calculate-columns scripts/actions/calculate-columns.js variableSet:null \
                button:null columns:variable[] calcType:string resultColumn:variable initialize:boolean \
                afterColumnsChange:variable[]? setToZero:variable[]?
                table.actions.CheckBoxColumn | checkbox-column scripts/actions/checkbox-column.js variableSet:null \
                column:variable
                table.actions.ClearTable | clear-table scripts/actions/clear-table.js variableSet:null
                table.actions.ClearTableOnChange | clear-table-on-change scripts/actions/clear-table-on-change.js \
                variable:null expectedValue:string tableId:string
                table.actions.ColumnsProduct | columns-product scripts/actions/columns-product.js variableSet:null \
                columns:variable[] resultColumn:variable afterColumnsChange:variable[]?
                table.actions.DataTableFromDBAction | data-table-from-db-action scripts/actions/data-table-from-db-action.js \
                variableSet:null datebaseName:string queryKey:string queryParameters:string[] columnNames:string[] \
                columnIndexes:string[] columnTypes:string[] dynamicVariables:variable[] pageSize:integer overwrite:boolean \
                moving:boolean numbered:boolean
                table.actions.DeleteSelected | delete-selected scripts/actions/delete-selected.js variableSet:null \
                buttonName:string column:variable value:string
                table.actions.FillDecree | fill-decree scripts/actions/fill-decree.js variableSet:null buttonName:string \
                crColumns:variable[] drColumns:variable[] crValues:string[] drValues:string[]
                table.actions.InitValues | init-values scripts/actions/init-values.js variableSet:null columns:variable[] \
                values:string[]
                table.actions.JSONDataToDT | json-data-to-dt scripts/actions/json-data-to-dt.js button:null variable:null \
                tableId:string contentVariable:variable condition:function? #currentRow:integer
                table.actions.LeftAction | left-action scripts/actions/left-action.js variableSet:null left:variable[] \
                taken:variable[]
                table.actions.MergeRows | merge-rows scripts/actions/merge-rows.js variableSet:null buttonName:string \
                variablesToCheck:variable[] variablesToCopy:variable[] placeToCopyTo:variable[] variablesToSum:variable[]? \
                placeWhereSumsGoes:variable[]? variablesToConcat:variable[]? placeWhereConcatGo:variable[]?
                table.actions.MergeRowsExtended | merge-rows-extended scripts/actions/merge-rows-extended.js variableSet:null \
                buttonName:string variablesToCheck:variable[] variablesToCopy:variable[] placeToCopyTo:variable[] \
                variablesToSum:variable? placeWhereSumsGoes:variable[]? function:function #mergedSum:float
                table.actions.MergeWithRowAdd | merge-with-row-add scripts/actions/merge-with-row-add.js variableSet:null \
                buttonName:string variablesToCheck:variable[] variablesToCopy:variable[] placeToCopyTo:variable[] \
                variablesToSum:variable? placeWhereSumsGoes:variable[]? tableId:string #mergedSum:float
                table.actions.NumberingColumn | numbering-column scripts/actions/numbering-column.js variableSet:null \
                numberColumn:variable onInit:boolean
                table.actions.SetRow | set-row scripts/actions/set-row.js variableSet:null function:function column:variable \
                adding:boolean updating:boolean updatingColumns:variable[]? initialization:boolean condition:function? \
                underButton:boolean buttonName:string #currentRow:integer
                table.actions.SetRowModified | set-row-modified scripts/actions/set-row-modified.js variableSet:null \
                function:function column:variable adding:boolean updating:boolean updatingColumns:variable[]? \
                initialization:boolean condition:function? underButton:boolean buttonName:string updateVariable:variable? \
                #currentRow:integer
                table.actions.SumColumn | sum-column scripts/actions/sum-column.js variableSet:null column:variable \
                variable:variable
                user.actions.UsernamesToFullnamesAction | usernames-to-fullnames-action \
                scripts/actions/usernames-to-fullnames.js button:null form:null sourceVariable:variable? \
                targetVariable:variable
                """;

    /**
     * Renders one registered action in the layout of a DECLARATIONS line; a mismatch anywhere
     * makes the whole block differ.
     */
    private static String declaration(String type) throws Exception {
        // The registry is keyed by the full class name, so the package prefix is put back here.
        ComponentRegistry.Registered action = SpringContext.getBean(ComponentRegistry.class).get(Kind.ACTION,
                "com.valdador.cuf.common." + type);
        List<String> parts = new ArrayList<String>();
        // The definition's own id comes first, e.g. "hide-rows" for appearance.actions.HideRows.
        parts.add(action.getDefinition().getId());
        // Script path from the class's ActionsScript annotation.
        parts.add(action.getType().getAnnotation(ActionsScript.class).value());
        // Destinations come back untyped and are cast; each renders as kind and parameter, e.g.
        // "variableSet:null".
        for (Object destination : action.getDefinition().getDestinations()) {
            parts.add(((ActionDestination) destination).getKind() + ":" + ((ActionDestination) destination).getParameter());
        }
        // Here parameters come before context variables, the reverse of BudgetCurrencyActionsTest,
        // and context variables take '#' instead of '$'.
        for (ParameterDefinition parameter : action.getDefinition().getParameters()) {
            // Types appear as the registry reports them, arrays as e.g. "variable[]". "?" is
            // appended only for optional parameters, so "queryTable:string?" is optional and
            // "queryName:string" is required.
            parts.add(parameter.getId() + ":" + parameter.getType() + (parameter.isOptional() ? "?" : ""));
        }
        for (ParameterDefinition variable : action.getDefinition().getContextVariables()) {
            // Only a few actions have context variables, such as EditionVariables'
            // "#currentRow:integer"; they come last on the line.
            parts.add("#" + variable.getId() + ":" + variable.getType());
        }
        // The trailing newline lets the rebuilt lines concatenate into the text block, whose last
        // line also ends with one.
        return type + " | " + String.join(" ", parts) + "\n";
    }

    @Test
    void registryHoldsEveryFormActionWithItsDefinition() throws Exception {
        // The harness is set up before the registry is read.
        Platform.harness();
        // Collects the rebuilt lines in the order of DECLARATIONS.
        StringBuilder registered = new StringBuilder();
        // String.split drops the trailing empty string after the final newline, so the loop runs
        // exactly once per declaration.
        for (String line : DECLARATIONS.split("\n")) {
            // The class name is everything before the first " | ".
            registered.append(declaration(line.substring(0, line.indexOf(" | "))));
        }
        // A whole-text comparison, so a changed type, a dropped "?" or a reordered parameter all
        // show as a difference.
        assertEquals(DECLARATIONS, registered.toString());
    }
}

/*
 * Checks that the component registry holds each listed form action class and that its definition
 * matches an expected one-line summary. A helper looks up the registered action by class name and
 * reads its definition plus the script path from the class's ActionsScript annotation. It flattens
 * them into one string, and the test compares one expected string per class. For
 * AddEditDBDataWindow it also checks the description key of every parameter.
 */
package com.valdador.precomponents.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.ParameterDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The form actions of 013_valdador (declarations whose behaviour is a script), each by class name
 * (several ids are declared again in 010): the precomponents ones, AddEditDBDataWindow, and
 * HideRows, CheckBoxColumn and DataTableFromDBAction, built from 010.
 */
class FormActionsTest {

    /** Id, category, script, destinations ("kind:parameter"), parameters ("id:type", "?" when optional, "=default") and context variables ("$id:type"). */
    private static String declaration(String type) throws Exception {
        // Prepares the platform before the registry bean is fetched.
        Platform.harness();
        // Actions are looked up by their class name under Kind.ACTION.
        ComponentRegistry.Registered action = SpringContext.getBean(ComponentRegistry.class).get(Kind.ACTION, type);
        List<String> parts = new ArrayList<String>();
        parts.add(action.getDefinition().getId());
        // Each category adds its name, such as categories.table.
        for (Category category : action.getDefinition().getCategories()) {
            parts.add(category.getName());
        }
        // The script path comes from the annotation on the action class itself, not from the
        // definition.
        parts.add(action.getType().getAnnotation(ActionsScript.class).value());
        // Destinations come back untyped and are cast one by one. A destination without a
        // parameter prints as kind:null, because string concatenation writes a null reference as
        // "null".
        for (Object destination : action.getDefinition().getDestinations()) {
            parts.add(((ActionDestination) destination).getKind() + ":" + ((ActionDestination) destination).getParameter());
        }
        for (ParameterDefinition parameter : action.getDefinition().getParameters()) {
            // The optional mark comes before the default. For example, pageSize:integer=100 is
            // required with default 100, and contextCondition:function? is optional with no
            // default.
            parts.add(parameter.getId() + ":" + parameter.getType() + (parameter.isOptional() ? "?" : "")
                    + (parameter.getDefaultValue() == null ? "" : "=" + parameter.getDefaultValue()));
        }
        // Context variables follow the parameters, marked with a dollar sign, for example
        // $currentRow:integer.
        for (ParameterDefinition variable : action.getDefinition().getContextVariables()) {
            parts.add("$" + variable.getId() + ":" + variable.getType());
        }
        // Parts are joined with single spaces in the order they were added, so each expected
        // string also pins the order of categories, destinations and parameters in the definition.
        return String.join(" ", parts);
    }

    /**
     * Each expected string is the helper's output for one class. Changing a declaration's id,
     * category, script, destinations or parameters breaks that comparison.
     */
    @Test
    void registryHoldsThe013FormActionsWithTheirDefinitions() throws Exception {
        // Destinations print with a null parameter when they have none, as variableSet:null does
        // here.
        assertEquals("hide-rows categories.appearance scripts/actions/hide-rows.js variableSet:null column:variable "
                + "value:string",
                declaration("com.valdador.cuf.common.appearance.actions.HideRows"));
        // Every AddEditDBDataWindow parameter is required and has no default; the array-valued
        // ones are typed string[].
        assertEquals("pre-add-edit-db-data-window categories.prototype scripts/actions/pre-add-edit-db-data-window.js "
                + "button:null dbName:string queryName:string existQueryParams:string[] "
                + "existQueryParamsTypes:string[] equalQueryParams:string[] equalQueryParamsTypes:string[] "
                + "addQueryParams:string[] addQueryParamsTypes:string[] updateQueryParams:string[] "
                + "updateQueryParamsTypes:string[] windowName:string addQuestion:string updateQuestion:string "
                + "addButtonText:string updateButtonText:string forwardButtonText:string cancelButtonText:string",
                declaration("com.valdador.cuf.common.db.actions.AddEditDBDataWindow"));
        // Every parameter description is a message key built from the action id and the parameter
        // id, for example action.pre-add-edit-db-data-window.dbName.desc.
        for (ParameterDefinition parameter : SpringContext.getBean(ComponentRegistry.class)
                .get(Kind.ACTION, "com.valdador.cuf.common.db.actions.AddEditDBDataWindow").getDefinition().getParameters()) {
            assertEquals("action.pre-add-edit-db-data-window." + parameter.getId() + ".desc", parameter.getDescription());
        }
        assertEquals("checkbox-column categories.table scripts/actions/checkbox-column.js variableSet:null "
                + "column:variable",
                declaration("com.valdador.cuf.common.table.actions.CheckBoxColumn"));
        // Defaults print after an equals sign: pageSize defaults to 100, and overwrite, moving and
        // numbered default to true.
        assertEquals("data-table-from-db-action categories.table scripts/actions/data-table-from-db-action.js "
                + "variableSet:null datebaseName:string queryKey:string queryParameters:string[] "
                + "columnNames:string[] columnIndexes:string[] columnTypes:string[] dynamicVariables:variable[] "
                + "pageSize:integer=100 overwrite:boolean=true moving:boolean=true numbered:boolean=true",
                declaration("com.valdador.cuf.common.table.actions.DataTableFromDBAction"));
        assertEquals("clear-variable-on-change categories.prototype scripts/actions/clear-variable-on-change.js "
                + "variable:null expectedValue:string variables:variable[]",
                declaration("com.valdador.precomponents.common.general.actions.ClearVariableOnChange"));
        assertEquals("clear-without-init categories.prototype scripts/actions/clear-without-init.js variable:null "
                + "button:null variables:variable[]",
                declaration("com.valdador.precomponents.common.general.actions.ClearWithoutInit"));
        // EditionVariables has two optional parameters without defaults and exposes the currentRow
        // context variable.
        assertEquals("pre-edition-variables categories.prototype scripts/actions/pre-edition-variables.js form:null "
                + "variable:null variableSet:null variables:variable[]? contextCondition:function? "
                + "enableEdit:boolean=false onlyInit:boolean=false $currentRow:integer",
                declaration("com.valdador.precomponents.common.general.actions.EditionVariables"));
        assertEquals("set-variables-new categories.prototype scripts/actions/set-variables-new.js form:null "
                + "button:null variables:variable[] values:string[] initiation:boolean whileChange:boolean=true "
                + "noInit:boolean=false",
                declaration("com.valdador.precomponents.common.general.actions.SetVariablesNew"));
        assertEquals("leave-comment categories.prototype scripts/actions/leave-comment.js button:button",
                declaration("com.valdador.precomponents.common.popups.actions.LeaveComment"));
        // The id set-seqdocno and the script name set-sequenced-docno.js differ, so a script path
        // can't be derived from an id. Here format has the default shown and sequenceName is
        // optional.
        assertEquals("set-seqdocno categories.prototype scripts/actions/set-sequenced-docno.js variable:null "
                + "format:string=NNNN/RR sequenceName:string?",
                declaration("com.valdador.precomponents.common.processdoc.actions.SetSequencedDocNo"));
        assertEquals("block-column-edit categories.prototype scripts/actions/block-column-edit.js variableSet:null "
                + "columns:variable[]",
                declaration("com.valdador.precomponents.common.table.actions.BlockColumnEdit"));
        assertEquals("clear-table-on-change categories.prototype scripts/actions/clear-table-on-change.js "
                + "variable:null button:null expectedValue:string? tableId:string",
                declaration("com.valdador.precomponents.common.table.actions.ClearTableOnChange"));
        // In DeleteSelected both message and messageText are optional, with no defaults.
        assertEquals("delete-selected categories.prototype scripts/actions/delete-selected.js variableSet:null "
                + "buttonName:string column:variable value:string message:boolean? messageText:string?",
                declaration("com.valdador.precomponents.common.table.actions.DeleteSelected"));
        assertEquals("init-values categories.prototype scripts/actions/init-values.js variableSet:null "
                + "columns:variable[] values:string[]",
                declaration("com.valdador.precomponents.common.table.actions.InitValues"));
        // JSONDataToDT also exposes currentRow, as EditionVariables and the SetRow pair do.
        assertEquals("json-data-to-dt categories.prototype scripts/actions/json-data-to-dt.js button:null "
                + "variable:null tableId:string contentVariable:variable condition:function? $currentRow:integer",
                declaration("com.valdador.precomponents.common.table.actions.JSONDataToDT"));
        assertEquals("left-action categories.prototype scripts/actions/left-action.js variableSet:null "
                + "left:variable[] taken:variable[]",
                declaration("com.valdador.precomponents.common.table.actions.LeftAction"));
        // MergeRows and MergeRowsExtended share most entries; the extended one makes buttonName
        // optional and adds initialization with default false.
        assertEquals("merge-rows categories.prototype scripts/actions/merge-rows.js variableSet:null "
                + "buttonName:string variablesToCheck:variable[] variablesToCopy:variable[] "
                + "placeToCopyTo:variable[] variablesToSum:variable[]? placeWhereSumsGoes:variable[]? "
                + "variablesToConcat:variable[]? placeWhereConcatGo:variable[]?",
                declaration("com.valdador.precomponents.common.table.actions.MergeRows"));
        assertEquals("merge-rows-extended categories.prototype scripts/actions/merge-rows-extended.js "
                + "variableSet:null buttonName:string? variablesToCheck:variable[] variablesToCopy:variable[] "
                + "placeToCopyTo:variable[] variablesToSum:variable[]? placeWhereSumsGoes:variable[]? "
                + "variablesToConcat:variable[]? placeWhereConcatGo:variable[]? initialization:boolean=false",
                declaration("com.valdador.precomponents.common.table.actions.MergeRowsExtended"));
        assertEquals("numbering-column categories.prototype scripts/actions/numbering-column.js variableSet:null "
                + "numberColumn:variable",
                declaration("com.valdador.precomponents.common.table.actions.NumberingColumn"));
        assertEquals("set-row categories.prototype scripts/actions/set-row.js variableSet:null function:function "
                + "column:variable adding:boolean=true updating:boolean=true updatingColumns:variable[]? "
                + "initialization:boolean=true condition:function? underButton:boolean=false "
                + "buttonName:string=Ustaw $currentRow:integer",
                declaration("com.valdador.precomponents.common.table.actions.SetRow"));
        // SetRowModified matches SetRow except for the optional updateVariable placed before the
        // currentRow context variable.
        assertEquals("set-row-modified categories.prototype scripts/actions/set-row-modified.js variableSet:null "
                + "function:function column:variable adding:boolean=true updating:boolean=true "
                + "updatingColumns:variable[]? initialization:boolean=true condition:function? "
                + "underButton:boolean=false buttonName:string=Ustaw updateVariable:variable? $currentRow:integer",
                declaration("com.valdador.precomponents.common.table.actions.SetRowModified"));
        // SumColumn has no optional parameters and no defaults.
        assertEquals("sum-column categories.prototype scripts/actions/sum-column.js variableSet:null column:variable "
                + "variable:variable",
                declaration("com.valdador.precomponents.common.table.actions.SumColumn"));
    }
}

/*
 * Declares the table action "merge-with-row-add" and links it to its script. Its parameter set
 * matches MergeRowsExtended, except that the trailing required function is replaced by a required
 * string "tableId". Its own keys use the "action.merge-with-row-add." prefix.
 */
package com.valdador.cuf.common.table.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/merge-with-row-add.js")
public class MergeWithRowAdd {

    /**
     * Called with the framework's builder, which is filled in one chain with no other state.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // The "mergedSum" context variable still takes its name from the merge-rows key, the only
        // entry here outside this action's prefix. As in MergeRowsExtended, the sum source is a
        // single variable and the target an array, and both are optional. Every other parameter,
        // "tableId" included, is required.
        action
                .id("merge-with-row-add")
                .name("action.merge-with-row-add.name")
                .description("action.merge-with-row-add.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .contextVariable()
                .id("mergedSum")
                .name("action.merge-rows.mergedSum.name")
                .type(Types.FLOAT)
                .create()
                .parameter()
                .id("buttonName")
                .name("action.merge-with-row-add.buttonName.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("variablesToCheck")
                .name("action.merge-with-row-add.variablesToCheck.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("variablesToCopy")
                .name("action.merge-with-row-add.variablesToCopy.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("placeToCopyTo")
                .name("action.merge-with-row-add.placeToCopyTo.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("variablesToSum")
                .name("action.merge-with-row-add.variablesToSum.name")
                .type(Types.VARIABLE)
                .optional()
                .create()
                .parameter()
                .id("placeWhereSumsGoes")
                .name("action.merge-with-row-add.placeWhereSumsGoes.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("tableId")
                .name("action.merge-with-row-add.tableId.name")
                .type(Types.STRING)
                .create();

    }

}

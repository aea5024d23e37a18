/*
 * Declares the table action "merge-rows-extended" and links it to its script. Compared with the
 * merge-rows definition, it keeps the button name and the three required variable arrays. It adds
 * a float context variable "mergedSum" and a required function parameter, and it has no concat
 * pair.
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
@ActionsScript("scripts/actions/merge-rows-extended.js")
public class MergeRowsExtended {

    /**
     * Called with the framework's builder. The context variable is declared first, then the
     * parameters in the order written.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Every name and description key sits under "action.merge-rows." rather than this action's
        // own id, so the labels come from the merge-rows entries. "variablesToSum" is a single
        // variable here, not an array as in MergeRows, while "placeWhereSumsGoes" stays an array;
        // both are optional. The final "function" parameter has no optional() call, so it is
        // required.
        action
                .id("merge-rows-extended")
                .name("action.merge-rows-extended.name")
                .description("action.merge-rows-extended.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(
                            ActionDestination.variableSet())
                .contextVariable()
                .id("mergedSum")
                .name("action.merge-rows.mergedSum.name")
                .type(Types.FLOAT)
                .create()
                .parameter()
                .id("buttonName")
                .name("action.merge-rows.buttonName.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("variablesToCheck")
                .name("action.merge-rows.variablesToCheck.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("variablesToCopy")
                .name("action.merge-rows.variablesToCopy.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("placeToCopyTo")
                .name("action.merge-rows.placeToCopyTo.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("variablesToSum")
                .name("action.merge-rows.variablesToSum.name")
                .type(Types.VARIABLE)
                .optional()
                .create()
                .parameter()
                .id("placeWhereSumsGoes")
                .name("action.merge-rows.placeWhereSumsGoes.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("function")
                .name("action.merge-rows.function.name")
                .description("action.merge-rows.function.desc")
                .type(Types.FUNCTION)
                .create();
    }

}

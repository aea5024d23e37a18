/*
 * Declares the table action "merge-rows" and links it to its script. The @Define method fills the
 * supplied builder with keys, icon, category and a variable-set destination. It then adds eight
 * parameters: a button name, three required variable arrays and four optional variable arrays.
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
@ActionsScript("scripts/actions/merge-rows.js")
public class MergeRows {

    /**
     * Called with the framework's builder. The definition is one fluent chain, so the order of the
     * calls is the order in which the parameters are added.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Parameters form a required block followed by an optional block. The optional ones come
        // as two pairs, sum and concat, each typed as variable arrays. Every key uses the
        // "action.merge-rows." prefix, which MergeRowsExtended and MergeWithRowAdd also reuse, so
        // editing the text behind a shared key changes the label in those actions as well.
        action
                .id("merge-rows")
                .name("action.merge-rows.name")
                .description("action.merge-rows.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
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
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("placeWhereSumsGoes")
                .name("action.merge-rows.placeWhereSumsGoes.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("variablesToConcat")
                .name("action.merge-rows.variablesToConcat.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("placeWhereConcatGo")
                .name("action.merge-rows.placeWhereConcatGo.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create();


    }

}

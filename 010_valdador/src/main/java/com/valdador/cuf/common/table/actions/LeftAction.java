/*
 * Declares the table action "left-action" and ties it to its script. Its @Define method sets keys,
 * icon, category and a variable-set destination, then adds two parameters.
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
@ActionsScript("scripts/actions/left-action.js")
public class LeftAction {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "left" and "taken" are both required variable arrays. Only their ids and message keys
        // tell them apart, so swapping the ids would silently swap what each receives.
        action
                .id("left-action")
                .name("action.left-action.name")
                .description("action.left-action.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("left")
                .name("action.left-action.left.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("taken")
                .name("action.left-action.taken.name")
                .type(Types.VARIABLE_ARRAY)
                .create();

    }

}

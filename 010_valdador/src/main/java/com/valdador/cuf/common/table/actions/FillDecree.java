/*
 * Describes a table action with id "fill-decree" for the workflow form framework and ties it to
 * the script named in @ActionsScript. The @Define method receives the framework's builder and sets
 * identity, message keys, icon, category and destination before adding five parameters; it builds
 * nothing itself and returns nothing.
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

/**
 * The builder id and the script file name share the stem "fill-decree", so a rename of one should
 * be mirrored in the other to keep them matched.
 */
@Actions
@ActionsScript("scripts/actions/fill-decree.js")
public class FillDecree {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // Each parameter() … create() pair adds one parameter in the order written. The column
        // parameters take variable arrays while the value parameters take string arrays, and none
        // calls optional().
        action
                .id("fill-decree")
                .name("action.fill-decree.name")
                .description("action.fill-decree.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(
                        ActionDestination.variableSet())
                .parameter()
                .id("buttonName")
                .name("action.fill-decree.buttonName.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("crColumns")
                .name("action.fill-decree.crColumns.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("drColumns")
                .name("action.fill-decree.drColumns.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("crValues")
                .name("action.fill-decree.crValues.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("drValues")
                .name("action.fill-decree.drValues.name")
                .type(Types.STRING_ARRAY)
                .create();
    }

}

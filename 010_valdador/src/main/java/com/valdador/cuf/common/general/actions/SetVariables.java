/*
 * Registers a deprecated form action, run by set-variables-action.js, that can be attached to a
 * form or a button. It takes five parameters: a variable list, a string list and three flags.
 */
package com.valdador.cuf.common.general.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Deprecated
@Actions
@ActionsScript(value = "scripts/actions/set-variables-action.js")
public class SetVariables {
    @Define
    public void action(ActionDefinitionBuilder action) {
        // variables and values have name keys but no description keys, and neither is optional.
        // initiation declares no default, while whileChange defaults to true and noInit to false.
        // noInit is the only parameter whose name is a literal label rather than a message key,
        // and it has no description.
        action.id("set-variables-action")
                .name("action.setvariables.name")
                .description("action.setvariables.desc")
                .icon(SilkIconPack.APPLICATION_FORM_EDIT)
                .category(Categories.GENERAL)
                .destination(ActionDestination.form(), ActionDestination.button())
                .parameter()
                .id("variables")
                .name("action.setvariables.variables.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("values")
                .name("action.setvariables.values.name")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("initiation")
                .name("action.setvariables.initiation.name")
                .description("action.setvariables.initiation.desc")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("whileChange")
                .name("action.setvariables.whileChange.name")
                .description("action.setvariables.whileChange.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("noInit")
                .name("Bez inicjalizacji")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .create();
    }
}

/*
 * Registers a form action, run by clear-without-init.js, that can be attached to a variable or to
 * a button and takes one required parameter, a list of variables.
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

@Actions
@ActionsScript(value = "scripts/actions/clear-without-init.js")
public class ClearWithoutInit {
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Unlike clear-variable-on-change, this action also accepts a button destination and has
        // no expected-value parameter, so the script receives only the variable list.
        action.id("clear-without-init")
                .name("action.clear-without-init.name")
                .description("action.clear-without-init.desc")
                .icon(SilkIconPack.WAND)
                .category(Categories.GENERAL)
                .destination(ActionDestination.variable(), ActionDestination.button())
                .parameter()
                .id("variables")
                .name("action.clear-without-init.variables.name")
                .description("action.clear-without-init.variables.desc")
                .type(Types.VARIABLE_ARRAY)
                .create();
    }

}

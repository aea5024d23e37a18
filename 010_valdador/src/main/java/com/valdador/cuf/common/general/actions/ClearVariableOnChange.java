/*
 * Registers a form action that can be attached only to a variable and whose behaviour lives in
 * clear-variable-on-change.js. The Java side declares just its id, the message keys for its name
 * and description, an icon, a category and two parameters.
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
@ActionsScript(value = "scripts/actions/clear-variable-on-change.js")
public class ClearVariableOnChange {
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Both parameters are required: expectedValue is a single string and variables is a list
        // of variables. How they are used is decided by the script.
        action.id("clear-variable-on-change")
                .name("action.clear-variable-on-change.name")
                .description("action.clear-variable-on-change.desc")
                .icon(SilkIconPack.WAND)
                .category(Categories.GENERAL)
                .destination(ActionDestination.variable())
                .parameter()
                .id("expectedValue")
                .name("action.clear-variable-on-change.expectedValue.name")
                .description("action.clear-variable-on-change.expectedValue.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("variables")
                .name("action.clear-variable-on-change.variables.name")
                .description("action.clear-variable-on-change.variables.desc")
                .type(Types.VARIABLE_ARRAY)
                .create();
    }

}

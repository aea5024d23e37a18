/*
 * Registers a form action with id "user-data-action" in the user category. It has two scripts:
 * scripts/actions/user-data.js for the action and scripts/dynamic-pwe/user-data-form.js for the
 * form, as named in the annotations. It can be placed on a button, created with the argument
 * false, on a variable destination keyed by "username", or on the form. Inputs come in single and
 * array pairs: dataType with dataTypes, and resultVariable with resultVariables. The required
 * username string sits between these pairs.
 */
package com.valdador.cuf.common.user.action;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsFormScript;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/user-data.js")
@ActionsFormScript("scripts/dynamic-pwe/user-data-form.js")
public class UserDataAction {
    @Define
    public void action(ActionDefinitionBuilder action) {
        // All four paired parameters are optional, so the builder accepts a configuration that
        // uses either form of each pair.
        action.id("user-data-action")
                .name("action.user-data.name")
                .description("action.user-data.desc")
                .category(Categories.USER)
                .destination(
                        ActionDestination.button(false),
                        ActionDestination.variable("username"),
                        ActionDestination.form()
                )
                .icon(SilkIconPack.USER_SUIT)
                .parameter()
                    .id("dataType")
                    .name("action.user-data.data-type.name")
                    .description("action.user-data.data-type.desc")
                    .type(Types.STRING)
                    .optional()
                    .create()
                .parameter()
                    .id("dataTypes")
                    .name("action.user-data.data-type.name")
                    .description("action.user-data.data-type.desc")
                    .type(Types.STRING_ARRAY)
                    .optional()
                    .create()
                .parameter()
                    .id("username")
                    .name("action.user-data.username.name")
                    .description("action.user-data.username.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("resultVariable")
                    .name("action.user-data.result-variable.name")
                    .description("action.user-data.result-variable.desc")
                    .type(Types.VARIABLE)
                    .optional()
                    .create()
                .parameter()
                    .id("resultVariables")
                    .name("action.user-data.result-variable.name")
                    .description("action.user-data.result-variable.desc")
                    .type(Types.VARIABLE_ARRAY)
                    .optional()
                    .create();
    }
}

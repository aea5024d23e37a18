/*
 * Registers a form action with id "substituted-users-action" in the user category, whose behaviour
 * lives in scripts/actions/user-substituted-data.js. It can be placed on a button, on a variable
 * destination keyed by "userName", or on the form itself. The only input without optional() is the
 * user name string. The four target parameters are all variable references marked optional:
 * username, position, email and superior. A configuration can therefore fill any subset of them.
 */
package com.valdador.cuf.common.user.action;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/user-substituted-data.js")
public class SubstitutedUsersDataAction {
    
    @Define
    public void action(ActionDefinitionBuilder action) {
        // Destinations are given as a varargs list, so adding or removing a placement only changes
        // this call.
        action.id("substituted-users-action")
                .name("action.substituted_users.name")
                .description("action.substituted_users.desc")
                .icon(SilkIconPack.USER_FEMALE)
                .category(Categories.USER)
                .destination(
                        ActionDestination.button(),
                        ActionDestination.variable("userName"),
                        ActionDestination.form()
                )
                .parameter()
                    .id("userName")
                    .name("application.substituted_users.username.name")
                    .description("application.substituted_users.username.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("targetUsername")
                    .name("application.substituted_users.target_username.name")
                    .description("application.substituted_users.target_username.desc")
                    .type(Types.VARIABLE)
                    .optional()
                    .create()
                .parameter()
                    .id("targetPosition")
                    .name("application.substituted_users.target_position.name")
                    .description("application.substituted_users.target_position.desc")
                    .type(Types.VARIABLE)
                    .optional()
                    .create()
                .parameter()
                .id("targetEmail")
                    .name("application.substituted_users.target_email.name")
                    .description("application.substituted_users.target_email.desc")
                    .type(Types.VARIABLE)
                    .optional()
                    .create()
                .parameter()
                    .id("targetSuperior")
                    .name("application.substituted_users.target_superior.name")
                    .description("application.substituted_users.target_superior.desc")
                    .type(Types.VARIABLE)
                    .optional()
                    .create();
    }
}

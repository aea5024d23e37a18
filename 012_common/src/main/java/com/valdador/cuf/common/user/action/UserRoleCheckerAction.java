/*
 * Registers a form action with id "check-user-role-action" in the user category, backed by
 * scripts/actions/user-role-check.js. It can be placed on a button or on a variable destination
 * keyed by "targetVariable", the same id as its output parameter. It collects a user name, a role
 * id, a searchInPackage flag and the target variable, and none of these calls optional().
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
@ActionsScript("scripts/actions/user-role-check.js")
public class UserRoleCheckerAction {
    @Define
    public void action(ActionDefinitionBuilder action) {
        // The userName parameter is the only one here declared without a description key, so the
        // designer has no description text to show for it.
        action.id("check-user-role-action")
                .name("action.user_role.name")
                .description("action.user_role.desc")
                .icon(SilkIconPack.USER_GO)
                .category(Categories.USER)
                .destination(
                        ActionDestination.button(),
                        ActionDestination.variable("targetVariable")
                )
                .parameter()
                    .id("userName")
                    .name("application.user-role.username.name")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("roleId")
                    .name("application.user-role.roleId.name")
                    .description("application.user-role.roleId.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("searchInPackage")
                    .name("application.user-role.package.name")
                    .description("application.user-role.package.desc")
                    .type(Types.BOOLEAN)
                    .create()
                .parameter()
                    .id("targetVariable")
                    .name("application.user-role.targetVar.name")
                    .description("application.user-role.targetVar.desc")
                    .type(Types.VARIABLE)
                    .create();
    }
}

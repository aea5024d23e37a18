/*
 * Registers a form action with id "usernames-to-fullnames-action" in the user category, backed by
 * scripts/actions/usernames-to-fullnames.js. It declares a target variable and a failure message
 * string, neither marked optional.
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
@ActionsScript("scripts/actions/usernames-to-fullnames.js")
public class UsernamesToFullnamesAction {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // Unlike the other user actions, this one offers only a variable destination, created
        // without a key argument, and no button placement.
        action.id("usernames-to-fullnames-action")
                .name("action.usernames-to-fullnames.name")
                .description("action.usernames-to-fullnames.desc")
                .icon(SilkIconPack.APPLICATION)
                .category(Categories.USER)
                .destination(
                        ActionDestination.variable()
                )
                .parameter()
                .id("targetVariable")
                    .name("application.user.usernames-to-fullnames.target_param.name")
                    .description("application.user.usernames-to-fullnames.target_param.desc")
                    .type(Types.VARIABLE)
                    .create()
                .parameter()
                .id("failureMessage")
                    .name("application.user.usernames-to-fullnames.failure_message.name")
                    .description("application.user.usernames-to-fullnames.failure_message.desc")
                    .type(Types.STRING)
                    .create();
    }

}

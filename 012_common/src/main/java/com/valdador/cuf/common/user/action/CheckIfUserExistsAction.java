/*
 * Registers the metadata for a form action with id "existing-user-action" in the user category.
 * Its runtime behaviour is carried by the client-side script scripts/actions/user-exists.js named
 * in the annotation. Java only declares what the designer shows and which inputs are collected.
 * The action can be placed on a button or on a variable destination keyed by "userName". It takes
 * a user name, a target variable, an onlyActive flag, and two status strings, one for the case
 * where the user exists and one for the case where the user does not.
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
@ActionsScript("scripts/actions/user-exists.js")
public class CheckIfUserExistsAction {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // Each parameter() opens a nested builder, and create() closes it and returns to the
        // action builder, so every parameter block must end with create() before the next begins.
        // None of the five parameters calls optional(), unlike several parameters in the other
        // user actions.
        action.id("existing-user-action")
                .name("application.existing_user.name")
                .description("action.existing_user.desc")
                .category(Categories.USER)
                .destination(ActionDestination.button(), ActionDestination.variable("userName"))
                .icon(SilkIconPack.USER_COMMENT)
                
                .parameter()
                    .id("userName")
                    .name("application.existing_user.username_param.name")
                    .description("application.existing_user.username_param.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("targetVariable")
                    .name("application.existing_user.target_param.name")
                    .description("application.existing_user.target_param.desc")
                    .type(Types.VARIABLE)
                    .create()
                .parameter()
                    .id("onlyActive")
                    .name("application.existing_user.only_active_param.name")
                    .description("application.existing_user.only_active_param.desc")
                    .type(Types.BOOLEAN)
                    .create()
                .parameter()
                    .id("userExistsStatus")
                    .name("application.existing_user.exists_status_param.name")
                    .description("application.existing_user.exists_status_param.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("userDoesNotExistStatus")
                    .name("application.existing_user.does_not_exist_status_param.name")
                    .description("application.existing_user.does_not_exist_status_param.desc")
                    .type(Types.STRING)
                    .create();
    }

}

/*
 * Defines a form validator that fails when a user lacks a given role. The definition method
 * registers the validator's id, message keys, category, icon and five parameters, and validate
 * declares matching @Param arguments. validate asks the injected UserDataService whether the user
 * holds the role, passing the current process id from the validation context and the
 * package-search flag. When the role is missing it records either a confirmation or a plain error
 * carrying the alert text.
 */
package com.valdador.cuf.common.user.validator;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import org.springframework.beans.factory.annotation.Autowired;

@Validator
public class UserRoleCheckerValidator {

    /**
     * Spring-injected service that answers the role check; validate depends on it being present.
     */
    @Autowired
    private UserDataService userService;

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        // Unlike the other parameters, "userName" has no description key, and none of the five
        // parameters is marked optional.
        builder.id("user-role-validator")
                .name("validator.user_role.name")
                .description("validator.user_role.desc")
                .category(Categories.USER)
                .icon(SilkIconPack.USER_FEMALE)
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
                .id("confirmation")
                .name("validator.confirm_param.name_default")
                .description("validator.confirm_param.desc_default")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("alert")
                .name("validator.alert_param.name_default")
                .description("validator.alert_param.desc_default")
                .type(Types.STRING)
                .create();
    }

    public void validate(
            @Param String userName,
            @Param String roleId,
            @Param Boolean searchInPackage,
            @Param Boolean confirmation,
            @Param String alert,
            ValidationErrors errors,
            Translator translator,
            ValidationContext context
    ) {
        // The process id comes from the runtime context rather than from a parameter, so the same
        // configuration is checked against whichever process is being validated.
        final boolean hasRole = this.userService.doesUserHaveRole(userName, roleId, context.getProcessId(), searchInPackage);
        if (!hasRole) {
            // confirmation is unboxed, so it must be set to true or false for this check to run.
            if (confirmation) {
                // The confirmation title is always the translated fixed key, not a configurable
                // parameter.
                errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
            } else {
                // Without confirmation, the alert text becomes a blocking error; a user who has
                // the role adds nothing.
                errors.add(alert);
            }
        }
    }
}

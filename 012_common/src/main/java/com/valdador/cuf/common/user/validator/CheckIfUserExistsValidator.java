/*
 * Defines a form validator that fails when a named user cannot be found. The definition method
 * registers the validator's id, message keys, category, icon and five parameters with the builder,
 * and validate declares matching @Param arguments for the same ids. validate asks the injected
 * UserDataService whether the user exists, optionally only among active users. When the user is
 * missing, it records either a confirmation carrying the configured status text and title, or a
 * plain error with that text. No state is kept between calls apart from the injected service.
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
public class CheckIfUserExistsValidator {

    /**
     * Injected by Spring and used by every validate call, so the bean must be wired before
     * validation runs.
     */
    @Autowired
    private UserDataService userService;

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        // Each parameter() starts a parameter entry and create() closes it and returns to the
        // validator builder, so the calls between them belong to that one parameter; only "title"
        // is marked optional.
        builder.id("existing-user-validator")
                .name("application.existing_user.name")
                .description("validator.existing_user.desc")
                .category(Categories.USER)
                .icon(SilkIconPack.USER_COMMENT)
                .parameter()
                    .id("userName")
                    .name("application.existing_user.username_param.name")
                    .description("application.existing_user.username_param.desc")
                    .type(Types.STRING)
                .create()
                .parameter()
                    .id("onlyActive")
                    .name("application.existing_user.only_active_param.name")
                    .description("application.existing_user.only_active_param.desc")
                    .type(Types.BOOLEAN)
                .create()
                .parameter()
                    .id("userDoesNotExistStatus")
                    .name("application.existing_user.does_not_exist_status_param.name")
                    .description("application.existing_user.does_not_exist_status_param.desc")
                    .type(Types.STRING)
                .create()
                .parameter()
                    .id("confirmation")
                    .name("validator.confirm_param.name_default")
                    .description("validator.confirm_param.desc_default")
                    .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("title")
                .optional()
                .name("validator.title_param.name_default")
                .description("validator.title_param.desc_default")
                .type(Types.STRING)
                .create();
    }

    public void validate(
            @Param String userName,
            @Param Boolean onlyActive,
            @Param String userDoesNotExistStatus,
            @Param Boolean confirmation,
            @Param String title,
            ValidationErrors errors,
            Translator translator,
            ValidationContext context
    ) {
        // onlyActive is passed through unchanged, so the service decides how the flag, or a
        // missing value, narrows the lookup.
        boolean userExists = this.userService.userExists(userName, onlyActive);
        if (!userExists) {
            // confirmation is unboxed here, so the confirmation parameter must always be supplied
            // as true or false.
            if (confirmation) {
                // title is optional and is handed over as given, possibly null.
                errors.addConfirmation(userDoesNotExistStatus, title);
            } else {
                // The status parameter doubles as the error text; when the user exists nothing is
                // added to errors.
                errors.add(userDoesNotExistStatus);
            }
        }
    }
}

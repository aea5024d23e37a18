/*
 * Workflow variable setter that checks whether a user exists and writes one of two configured
 * status strings into a target variable. definition() declares five parameters. set() receives
 * them by the same names, passes userName and onlyActive to UserDataService.userExists, and picks
 * the status from its answer.
 */
package com.valdador.cuf.common.user.setter;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@VariableSetter
public class CheckIfUserExistsSetter {

	@Autowired
	private UserDataService userService;
	
	/**
	 * Registered as existing-user-app. None of the parameters is marked optional, so each must be
	 * configured.
	 */
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder.id("existing-user-app")
			   .name("application.existing_user.name")
			   .description("setter.existing_user.desc")
			   .category(Categories.USER)
			   .icon(SilkIconPack.USER_COMMENT)
			   .parameter().id("userName").name("application.existing_user.username_param.name")
			   					.description("application.existing_user.username_param.desc").type(Types.STRING).create()
			   .parameter().id("targetVariable").name("application.existing_user.target_param.name")
			   					.description("application.existing_user.target_param.desc").type(Types.VARIABLE).create()
			   .parameter().id("onlyActive").name("application.existing_user.only_active_param.name")
			   					.description("application.existing_user.only_active_param.desc").type(Types.BOOLEAN).create()
			   .parameter().id("userExistsStatus").name("application.existing_user.exists_status_param.name")
			   					.description("application.existing_user.exists_status_param.desc").type(Types.STRING).create()
			   .parameter().id("userDoesNotExistStatus").name("application.existing_user.does_not_exist_status_param.name")
			   					.description("application.existing_user.does_not_exist_status_param.desc").type(Types.STRING).create();
	}

	public void set(@Param String userName, @Param Variable targetVariable, @Param Boolean onlyActive,
			@Param String userExistsStatus, @Param String userDoesNotExistStatus) {
		// onlyActive is forwarded unchanged to the service. The variable gets the configured
		// status string itself rather than a boolean, so with statuses YES and NO a user who is
		// not found sets NO.
		if(userService.userExists(userName, onlyActive))
			targetVariable.setValue(userExistsStatus);
		else 
			targetVariable.setValue(userDoesNotExistStatus);
	}
}

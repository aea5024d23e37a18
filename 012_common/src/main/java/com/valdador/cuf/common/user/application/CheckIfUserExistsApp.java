/*
 * Declares a workflow application that checks whether a user exists and stores one of two
 * caller-chosen status strings in a process variable. `definition` declares five parameters whose
 * ids match the argument names of `execute`. At run time `execute` passes the user name and the
 * `onlyActive` flag to `UserDataService`, and it picks the status from the boolean result.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class CheckIfUserExistsApp {
	
	/**
	 * Injected service that answers the existence query; `execute` depends on it being set.
	 */
	@Autowired
	private UserDataService userService;
	
	/**
	 * Declares the application id, its labels, category, icon and the five parameters `execute`
	 * consumes. The two status parameters are plain strings, so the workflow designer chooses what
	 * ends up in the target variable.
	 */
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("existing-user-app")
			.name("application.existing_user.name")
			.description("application.existing_user.desc")
			.category(Categories.USER)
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
	
	/**
	 * Every parameter here is declared without `.optional()`, so `execute` uses all five values
	 * directly and writes exactly one of the two status strings.
	 */
	public void execute(
			@Param String userName, 
			@Param Variable targetVariable,
			@Param Boolean onlyActive,
			@Param String userExistsStatus,
			@Param String userDoesNotExistStatus
			) {
		// The variable receives a String, not a boolean. For example, with `userExistsStatus`
		// "FOUND" and `userDoesNotExistStatus` "MISSING", a true answer stores "FOUND" and a false
		// answer stores "MISSING".
		if (userService.userExists(userName, onlyActive))
			targetVariable.setValue(userExistsStatus);
		else
			targetVariable.setValue(userDoesNotExistStatus);
	}
}

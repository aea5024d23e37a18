/*
 * Declares a workflow application that checks whether a user holds a role and stores the answer in
 * a process variable. `definition` declares four parameters. `execute` passes the user name, role
 * id, the current process id from the context and the `searchInPackage` flag to
 * `UserDataService.doesUserHaveRole`, and writes the returned value unchanged.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@Application
public class UserRoleCheckerApp {
	
	/**
	 * Performs the role check; this application only forwards arguments to it and stores the
	 * result.
	 */
	@Autowired
	private UserDataService userService;
	
	/**
	 * `searchInPackage` is a boolean parameter passed straight through to the service call.
	 */
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("user-role")
			.name("application.user-role.name")
			.description("application.user-role.desc")
			.category(Categories.USER)
			.icon(SilkIconPack.USER)
			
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
	
	public void execute(
			ApplicationContext context,
			@Param String userName,
			@Param String roleId, 
			@Param Variable targetVariable,
			@Param Boolean searchInPackage,
			Translator translator
			) {
		// The process id comes from the running application context, so the same role id can be
		// checked against whichever process is executing. Whatever type the service returns is
		// written to `targetVariable` as is.
		targetVariable.setValue(userService.doesUserHaveRole(userName, roleId, context.getProcessId(), searchInPackage));
	}
}

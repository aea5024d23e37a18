/*
 * Workflow variable setter that asks UserDataService whether a user has a role and stores the
 * answer in a target variable. The process id comes from the running activity's context rather
 * than from a parameter, which is how it differs from the /user/has-role endpoint.
 */
package com.valdador.cuf.common.user.setter;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.UserDataService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;

@VariableSetter
public class UserRoleCheckerSetter {
	
	@Autowired 
	private UserDataService userService;
	
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		// Registered as user-role-setter, with all four parameters required.
		builder.id("user-role-setter")
			   .name("setter.user-role.name")
			   .description("setter.user-role.desc")
			   .category(Categories.USER)
			   .icon(SilkIconPack.USER_SUIT)
			   .parameter().id("userName").name("application.user-role.username.name").type(Types.STRING).create()
			   .parameter().id("roleId").name("application.user-role.roleId.name").description("application.user-role.roleId.desc").type(Types.STRING).create()
			   .parameter().id("searchInPackage").name("application.user-role.package.name").description("application.user-role.package.desc").type(Types.BOOLEAN).create()
			   .parameter().id("targetVariable").name("application.user-role.targetVar.name").description("application.user-role.targetVar.desc").type(Types.VARIABLE).create();
	}
	
	public void set(ActivityContextMap context, @Param String userName
			, @Param String roleId, @Param Boolean searchInPackage, @Param Variable targetVariable) {
		// The result of doesUserHaveRole is stored as it is, so the variable holds that returned
		// value rather than a configured status string.
		targetVariable.setValue(userService.doesUserHaveRole(userName, roleId, context.getProcessId(), searchInPackage));
	}

}

/*
 * Workflow variable setter that fetches substitution data for one user and copies its usernames,
 * positions, emails and superiors into up to four target variables. definition() declares userName
 * as required and the four targets as optional. set() makes a single SubstitutedDataGetter call
 * and fills only the targets that were configured.
 */
package com.valdador.cuf.common.user.setter;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.substitutes.SubstitutedDataGetter;
import com.valdador.cuf.common.user.substitutes.model.SubstitutedUsersData;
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
public class SubstitutedUsersDataSetter {

	@Autowired
	private SubstitutedDataGetter getter;
	
	/**
	 * Registered as substituted-users. Each target parameter is a variable and optional, so a
	 * process can ask for any subset of the four values.
	 */
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder
		.id("substituted-users")
		.name("setter.substituted_users.name")
		.description("setter.substituted_users.desc")
		.category(Categories.USER)
		.icon(SilkIconPack.USER_FEMALE)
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

	/**
	 * An unconfigured target arrives as null and is skipped, so with only targetEmail set just the
	 * emails are written. The lookup runs once even when no target is set, and values are stored
	 * as the getter returns them, without conversion.
	 */
	public void set(ActivityContextMap context,
			@Param String userName,
			@Param Variable targetUsername,
			@Param Variable targetPosition,
			@Param Variable targetEmail,
			@Param Variable targetSuperior) {
		
		SubstitutedUsersData userData = getter.getData(userName);
		if (null != targetUsername) {
			targetUsername.setValue(userData.getUsernames());
		}
		if (null != targetPosition) {
			targetPosition.setValue(userData.getPositions());
		}
		if (null != targetEmail) {
			targetEmail.setValue(userData.getEmails());
		}
		if (null != targetSuperior) {
			targetSuperior.setValue(userData.getSuperiors());
		}
	}

}

/*
 * Declares a workflow application that fetches data about the users substituted by a given user
 * and copies selected parts of it into process variables. A single call to
 * `SubstitutedDataGetter.getData` returns a `SubstitutedUsersData` object. `execute` then writes
 * its usernames, positions, emails and superiors into whichever of the four optional target
 * variables are non-null.
 */
package com.valdador.cuf.common.user.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.user.substitutes.SubstitutedDataGetter;
import com.valdador.cuf.common.user.substitutes.model.SubstitutedUsersData;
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
public class SubstitutedUsersDataApp {
	
	/**
	 * Supplies the `SubstitutedUsersData` that `execute` splits across the target variables.
	 */
	@Autowired
	private SubstitutedDataGetter getter;
	
	/**
	 * Only `userName` is required. The four target variables are marked optional, so a process can
	 * ask for any subset of the data.
	 */
	@Define
    public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("substituted-users")
			.name("application.substituted_users.name")
			.description("application.substituted_users.desc")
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
	 * The values are stored exactly as the getters return them. The shape of each value, for
	 * example a list or a joined string, is decided by `SubstitutedUsersData`, not here.
	 */
	public void execute(
    		ApplicationContext context,
    		
    		@Param String userName,
    		@Param Variable targetUsername,
    		@Param Variable targetPosition,
    		@Param Variable targetEmail,
    		@Param Variable targetSuperior,
            Translator translator
			){
		
		// The data is fetched once, whether or not any target is supplied, and the same object
		// serves every assignment below.
		SubstitutedUsersData userData = getter.getData(userName);
		
		// Each target is null-checked on its own, so leaving some targets out only skips their
		// assignment and does not affect the others.
		if(targetUsername != null) {
			targetUsername.setValue(userData.getUsernames());
		}
		
		if(targetPosition != null) {
			targetPosition.setValue(userData.getPositions());
		}
		
		if(targetEmail != null) {
			targetEmail.setValue(userData.getEmails());
		}
		
		if(targetSuperior != null) {
			targetSuperior.setValue(userData.getSuperiors());
		}
	}
}

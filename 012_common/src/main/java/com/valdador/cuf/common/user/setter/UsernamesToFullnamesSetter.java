/*
 * Workflow variable setter that reads a String from one variable, passes it to
 * UserDataService.getFullNames and writes the returned text into another variable. Failures are
 * logged and rethrown, so the workflow sees the error instead of an unchanged target.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@VariableSetter
public class UsernamesToFullnamesSetter {

	private static final Logger log = LoggerFactory.getLogger(UsernamesToFullnamesSetter.class);
	
	@Autowired
	private UserDataService userService;
	
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder.id("usernames-fullnames-setter")
		   .name("application.user.usernames-to-fullnames.name")
		   .description("setter.user.usernames-to-fullnames.desc")
		   .category(Categories.USER)
		   .icon(SilkIconPack.USER_SUIT)
		   .parameter().id("sourceVar").name("application.user.usernames-to-fullnames.source_param.name")
		   				.description("application.user.usernames-to-fullnames.source_param.desc").type(Types.VARIABLE).create()
		   .parameter().id("targetVar").name("application.user.usernames-to-fullnames.target_param.name")
		   				.description("application.user.usernames-to-fullnames.target_param.desc").type(Types.VARIABLE).create();
	}

	public void set(@Param Variable sourceVar, @Param Variable targetVar) {
		try {
			// The source value must be a String. Any other type raises ClassCastException, which
			// the catch below turns into the same IllegalStateException as a service failure.
			String sourceValue = (String) sourceVar.getValue();
			targetVar.setValue(userService.getFullNames(sourceValue));
			} catch (Exception e) {
			// Every exception from reading, converting or writing ends here and is wrapped with
			// the original as its cause.
			log.error("Cannot execute setter." ,e);
			throw new IllegalStateException("Cannot execute setter.", e);
		}
	}
}

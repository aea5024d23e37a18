/*
 * Registers a workflow form action, usable as a button or on a form, whose client-side work is
 * done by the script named in the ActionsScript annotation; the Java side only declares its id,
 * labels, icon, category and two variable parameters.
 */
package com.valdador.cuf.common.user.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/usernames-to-fullnames.js")
public class UsernamesToFullnamesAction {
	
	@Define
	public void action(ActionDefinitionBuilder action) {
		// Each parameter block is closed by create(), which returns to the action builder;
		// sourceVariable is marked optional while targetVariable is not, so only the target must
		// be bound.
		action
			.id("usernames-to-fullnames-action")
			.name("action.usernames-to-fullnames.name")
			.description("action.usernames-to-fullnames.desc")
			.icon(SilkIconPack.APPLICATION)
			.category(Categories.USER)
			.destination(ActionDestination.button(), ActionDestination.form())
			.parameter()
				.id("sourceVariable")
				.optional()
				.name("application.user.usernames-to-fullnames.source_param.name")
				.description("application.user.usernames-to-fullnames.source_param.desc")
				.type(Types.VARIABLE)
			.create()
			.parameter()
				.id("targetVariable")
				.name("application.user.usernames-to-fullnames.target_param.name")
				.description("application.user.usernames-to-fullnames.target_param.desc")
				.type(Types.VARIABLE)
			.create();
	}

}

/*
 * Registers a button-bound form action with the id "leave-comment" in the popups category. Its
 * client-side behaviour lives in the script named by @ActionsScript, and this class only supplies
 * the definition.
 */
package com.valdador.cuf.common.popups.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/leave-comment.js")
public class LeaveComment {
	
	@Define
	public void action(ActionDefinitionBuilder action) {
		// The name and description take translation keys, not display text; the icon and category
		// only place the action in the designer.
		action
			.id("leave-comment")
			.name("action.leave-comment.name")
			.description("action.leave-comment.desc")
			.icon(SilkIconPack.APPLICATION_FORM)
			.category(Categories.POPUPS)
			.destination(ActionDestination.button("button"));
	}
}

/*
 * Registers a form action placed on a button, with its client-side behaviour in
 * scripts/actions/leave-comment.js. The class is marked deprecated and takes no parameters.
 */
package com.valdador.precomponents.common.popups.actions;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

/**
 * Tworzy przycisk do zostawiania komentarza.
 */
@Deprecated
@Actions
@ActionsScript("scripts/actions/leave-comment.js")
public class LeaveComment {

	@Define
	public void action(ActionDefinitionBuilder action) {
		action
			.id("leave-comment")
			.name("action.leave-comment.name")
			.description("action.leave-comment.desc")
			.icon(SilkIconPack.APPLICATION_FORM)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.button("button"))
			;
	}

}

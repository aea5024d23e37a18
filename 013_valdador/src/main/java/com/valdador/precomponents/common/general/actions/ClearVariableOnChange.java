/*
 * Registers a form action definition with the workflow framework. The @Define method fills the
 * supplied builder with the action's id, message keys, icon, category and allowed destination,
 * plus two parameters. The runtime behaviour sits in the script resource named by @ActionsScript,
 * and only a variable is allowed as the destination.
 */
package com.valdador.precomponents.common.general.actions;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Deprecated
@Actions
@ActionsScript("scripts/actions/clear-variable-on-change.js")
public class ClearVariableOnChange {
	
	/**
	 * Declares a string parameter, expectedValue, and a variable-array parameter, variables.
	 * Neither is marked optional() or given a default value, unlike the optional parameters in the
	 * other action definitions.
	 */
	@Define
	public void action(ActionDefinitionBuilder action) {
		action
			.id("clear-variable-on-change")
			.name("action.clear-variable-on-change.name")
			.description("action.clear-variable-on-change.desc")
			.icon(SilkIconPack.WAND)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.variable())
			.parameter()
				.id("expectedValue")
				.name("action.clear-variable-on-change.expectedValue.name")
				.description("action.clear-variable-on-change.expectedValue.desc")
				.type(Types.STRING)
				.create()
			.parameter()
				.id("variables")
				.name("action.clear-variable-on-change.variables.name")
				.description("action.clear-variable-on-change.variables.desc")
				.type(Types.VARIABLE_ARRAY)
				.create();
	}
	
}

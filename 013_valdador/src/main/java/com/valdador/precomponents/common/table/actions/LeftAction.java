/*
 * Defines a deprecated action over a variable set, with its behaviour in left-action.js. It takes
 * two required parameters, left and taken, each an array of variables.
 */
package com.valdador.precomponents.common.table.actions;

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
@ActionsScript("scripts/actions/left-action.js")
public class LeftAction {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // Both parameters lack description keys and optional() calls, so both must be configured.
		 // Unlike the other table actions here, the semicolon follows the last create() directly.
		 action
		 	.id("left-action")
		 	.name("action.left-action.name")
		 	.description("action.left-action.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("left")
		 		.name("action.left-action.left.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create()
		 	.parameter()
		 		.id("taken")
		 		.name("action.left-action.taken.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create();
	 }
}

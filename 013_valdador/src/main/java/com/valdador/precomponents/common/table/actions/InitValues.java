/*
 * Defines a deprecated action over a variable set, with its behaviour in init-values.js. It pairs
 * a required array of column variables with a required array of strings.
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
@ActionsScript("scripts/actions/init-values.js")
public class InitValues {

	@Define
   public void action(ActionDefinitionBuilder action) {
	   // Nothing in this definition ties the length of columns to the length of values. Whoever
	   // configures the action must line the two arrays up. Both parameters carry only name keys.
	   action
	   	.id("init-values")
	   	.name("action.init-values.name")
	   	.description("action.init-values.desc")
	   	.icon(SilkIconPack.TABLE)
	   	.category(Categories.PROTOTYPE)
	   	.destination(ActionDestination.variableSet())
	   	.parameter()
	   		.id("columns")
	   		.name("action.init-values.columns.name")
	   		.type(Types.VARIABLE_ARRAY)
	   		.create()
		.parameter()
	   		.id("values")
	   		.name("action.init-values.values.name")
	   		.type(Types.STRING_ARRAY)
	   		.create()
   	   ;
	 }

}

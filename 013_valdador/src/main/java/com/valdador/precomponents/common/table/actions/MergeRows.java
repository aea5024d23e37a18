/*
 * Defines a deprecated row-merging action over a variable set, with its behaviour in
 * merge-rows.js. A required button name and three required variable arrays (variablesToCheck,
 * variablesToCopy, placeToCopyTo) are followed by four optional variable arrays, declared in
 * source and target pairs for sums and for concatenations.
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
@ActionsScript("scripts/actions/merge-rows.js")
public class MergeRows {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // The parameters are declared in pairs: variablesToCopy before placeToCopyTo,
		 // variablesToSum before placeWhereSumsGoes, and variablesToConcat before
		 // placeWhereConcatGo. Each optional member of a pair is marked optional on its own, so
		 // one half of a pair can be set without the other. The ids placeWhereSumsGoes and
		 // placeWhereConcatGo must keep their exact spelling, because they are matched by id. Only
		 // the action itself has a description key.
		 action
		 	.id("merge-rows")
		 	.name("action.merge-rows.name")
		 	.description("action.merge-rows.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("buttonName")
		 		.name("action.merge-rows.buttonName.name")
		 		.type(Types.STRING)
		 		.create()
		 	.parameter()
		 		.id("variablesToCheck")
		 		.name("action.merge-rows.variablesToCheck.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create()
		 	.parameter()
		 		.id("variablesToCopy")
		 		.name("action.merge-rows.variablesToCopy.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create()
		 	.parameter()
		 		.id("placeToCopyTo")
		 		.name("action.merge-rows.placeToCopyTo.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create()
		 	.parameter()
		 		.id("variablesToSum")
		 		.name("action.merge-rows.variablesToSum.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.optional()
		 		.create()
		 	.parameter()
		 		.id("placeWhereSumsGoes")
		 		.name("action.merge-rows.placeWhereSumsGoes.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.optional()
		 		.create()
		 	.parameter()
		 		.id("variablesToConcat")
		 		.name("action.merge-rows.variablesToConcat.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.optional()
		 		.create()
		 	.parameter()
		 		.id("placeWhereConcatGo")
		 		.name("action.merge-rows.placeWhereConcatGo.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.optional()
		 		.create()
		 	;
 	 }

}

/*
 * Defines the extended row-merging action, with its behaviour in merge-rows-extended.js. It reuses
 * the merge-rows message keys and parameter ids, makes buttonName optional, and adds a boolean
 * initialization parameter that defaults to false.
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

@Actions
@ActionsScript("scripts/actions/merge-rows-extended.js")
public class MergeRowsExtended {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // The action name, the buttonName description and the initialization name are literal
		 // Polish strings, not keys in the action.* pattern used elsewhere. The description reuses
		 // action.merge-rows.desc, so editing that key changes the text shown for both merge
		 // actions. The buttonName description states that leaving the name empty causes an
		 // automatic update and no button. initialization is not marked optional but has a default
		 // of Boolean.FALSE.
		 action
		 	.id("merge-rows-extended")
		 	.name("Scalanie wierszy wersja rozszerzona")
		 	.description("action.merge-rows.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("buttonName")
		 		.name("action.merge-rows.buttonName.name")
		 		.description("Brak nazwy powoduje automatyczne uaktualnienie i brak przycisku.")
		 		.type(Types.STRING)
		 		.optional()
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
		 	.parameter()
		 		.id("initialization")
		 		.name("Inicjalizacja")
		 		.type(Types.BOOLEAN)
		 		.defaultValue(Boolean.FALSE)
		 		.create()
		 	;
 	 }

}

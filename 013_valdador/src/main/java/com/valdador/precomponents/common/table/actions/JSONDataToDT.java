/*
 * Defines a deprecated action, usable on a button or on a variable, with its behaviour in
 * json-data-to-dt.js. It declares an integer context variable, currentRow, and takes a table id, a
 * variable holding content and an optional function as a condition.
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
@ActionsScript("scripts/actions/json-data-to-dt.js")
public class JSONDataToDT {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // currentRow is declared through contextVariable() rather than parameter(), so it is kept
		 // apart from the three configured parameters, though it is closed with the same create()
		 // call. tableId and contentVariable are required. condition is typed FUNCTION, is
		 // optional and is the only member with a description key.
		 action
		 	.id("json-data-to-dt")
		 	.name("action.json-data-to-dt.name")
		 	.description("action.json-data-to-dt.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.button(), ActionDestination.variable())
		 	.contextVariable()
		 		.id("currentRow")
		 		.name("action.json-data-to-dt.currentRow.name")
		 		.type(Types.INTEGER)
		 		.create()
		 	.parameter()
		 		.id("tableId")
		 		.name("action.json-data-to-dt.tableId.name")
		 		.type(Types.STRING)
		 		.create()
	 	     .parameter()
	 	     	.id("contentVariable")
	 	     	.name("action.json-data-to-dt.contentVariable.name")
	 	     	.type(Types.VARIABLE)
	 	     	.create()
	 	     .parameter()
	 	     	.id("condition")
	 	     	.name("action.json-data-to-dt.condition.name")
	 	     	.description("action.json-data-to-dt.condition.desc")
	 	     	.type(Types.FUNCTION)
	 	     	.optional()
	 	     	.create()
	 	     ;
 	 }

}

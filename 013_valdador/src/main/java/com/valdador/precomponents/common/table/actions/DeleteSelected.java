/*
 * Defines a deprecated action over a variable set, with its behaviour in delete-selected.js. It
 * takes five parameters: a button name, a column variable, a string value, an optional boolean
 * flag named message and optional message text.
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
@ActionsScript("scripts/actions/delete-selected.js")
public class DeleteSelected {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // buttonName, column and value have no optional() call and are therefore required.
		 // message and messageText are each marked optional on their own, so nothing in this
		 // definition requires messageText when message is true, or the reverse. Only message
		 // carries a description key. column is typed as a single variable, not a variable array.
		 action
		 	.id("delete-selected")
		 	.name("action.delete-selected.name")
		 	.description("action.delete-selected.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("buttonName")
		 		.name("action.delete-selected.buttonName.name")
		 		.type(Types.STRING)
		 		.create()
		 	.parameter()
		 		.id("column")
		 		.name("action.delete-selected.column.name")
		 		.type(Types.VARIABLE)
		 		.create()
		 	.parameter()
		 		.id("value")
		 		.name("action.delete-selected.value.name")
		 		.type(Types.STRING)
		 		.create()
		 	.parameter()
		 		.id("message")
		 		.name("action.delete-selected.message.name")
		 		.description("action.delete-selected.message.desc")
		 		.type(Types.BOOLEAN)
		 		.optional()
		 		.create()
		 	.parameter()
		 		.id("messageText")
		 		.name("action.delete-selected.messageText.name")
		 		.type(Types.STRING)
		 		.optional()
		 		.create()
			;
 	 }

}

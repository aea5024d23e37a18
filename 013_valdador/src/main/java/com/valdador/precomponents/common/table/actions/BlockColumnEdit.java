/*
 * Defines a deprecated table action whose destination is a variable set, with its behaviour in
 * block-column-edit.js. It is configured by one required parameter, columns, which is an array of
 * variables.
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
@ActionsScript("scripts/actions/block-column-edit.js")
public class BlockColumnEdit {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // The columns parameter has no optional() call, so it is required. It has no description
		 // key, only a name key, unlike the action itself.
		 action
		 	.id("block-column-edit")
		 	.name("action.block-column-edit.name")
		 	.description("action.block-column-edit.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("columns")
		 		.name("action.block-column-edit.columns.name")
		 		.type(Types.VARIABLE_ARRAY)
		 		.create()
		 	; 
 	 }

}

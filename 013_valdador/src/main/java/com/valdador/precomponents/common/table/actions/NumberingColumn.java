/*
 * Defines a deprecated action over a variable set, with its behaviour in numbering-column.js. It
 * takes a single required variable parameter, numberColumn.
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
@ActionsScript("scripts/actions/numbering-column.js")
public class NumberingColumn {

	@Define
	 public void action(ActionDefinitionBuilder action) {
		 // The parameter id numberColumn is camel case, while its message key uses number-column,
		 // so renaming one does not rename the other.
		 action
		 	.id("numbering-column")
		 	.name("action.numbering-column.name")
		 	.description("action.numbering-column.desc")
		 	.icon(SilkIconPack.TABLE)
		 	.category(Categories.PROTOTYPE)
		 	.destination(ActionDestination.variableSet())
		 	.parameter()
		 		.id("numberColumn")
		 		.name("action.numbering-column.number-column.name")
		 		.type(Types.VARIABLE)
		 		.create()
		 	;
 	 }

}

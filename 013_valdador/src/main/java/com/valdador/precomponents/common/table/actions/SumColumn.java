/*
 * Declares the "sum-column" form action through its @Define method, with a variable-set
 * destination and two variable parameters, "column" and "variable". The script named in
 * @ActionsScript does the work; unlike the set-row actions, it declares no context variable.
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
@Deprecated
@ActionsScript("scripts/actions/sum-column.js")
public class SumColumn {


	@Define
	public void action(ActionDefinitionBuilder action) {
		// Neither parameter is marked optional and neither has a default.
		action
			.id("sum-column")
			.name("action.sum-column.name")
			.description("action.sum-column.desc")
			.icon(SilkIconPack.TABLE)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.variableSet())
			.parameter()
				.id("column")
				.name("action.sum-column.column.name")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("variable")
				.name("action.sum-column.variable.name")
				.type(Types.VARIABLE)
				.create();
	}

}

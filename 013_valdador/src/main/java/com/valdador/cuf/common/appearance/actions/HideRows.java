/*
 * Registers a deprecated form action with the id hide-rows, which runs a client-side script and
 * targets a variable set. It takes two parameters: a column given as a variable and a value given
 * as a string. The chain is built in the Define-annotated method. Name and description values are
 * dotted keys, not display text.
 */
package com.valdador.cuf.common.appearance.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Deprecated
@Actions
@ActionsScript("scripts/actions/hide-rows.js")
public class HideRows {

	@Define
	public void action(ActionDefinitionBuilder action) {
		// Each parameter() call opens a nested definition, which its create() call closes before
		// the next one starts.
		action.id("hide-rows").name("action.hide-rows.name").description("action.hide-rows.desc")
		.icon(SilkIconPack.EYE).category(new Category[] { Categories.PROTOTYPE })
		.destination(ActionDestination.variableSet())
		.parameter()
			.id("column")
			.name("action.hide-rows.column.name")
			.description("action.hide-rows.column.desc")
			.type(Types.VARIABLE)
			.create()
		.parameter()
			.id("value")
			.name("action.hide-rows.value.name")
			.description("action.hide-rows.value.desc")
			.type(Types.STRING)
			.create();
	}
}

/*
 * Defines the hide-rows form action for the component framework through the @Define-marked method.
 * The method fills an ActionDefinitionBuilder with the action id, translation keys, the eye icon,
 * the APPEARANCE category and a variable-set destination. It also declares two parameters: column,
 * typed as a variable, and value, a string. The named script supplies the client-side behaviour.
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

@Actions
@ActionsScript("scripts/actions/hide-rows.js")
public class HideRows {

	@Define
	public void action(ActionDefinitionBuilder action) {
		// Each parameter() chain ends with create(), so the chain can go on to declare the next
		// parameter.
		action.id("hide-rows").name("action.hide-rows.name").description("action.hide-rows.desc")
				.icon(SilkIconPack.EYE).category(new Category[] { Categories.APPEARANCE })
				.destination(new ActionDestination[] { ActionDestination.variableSet() })
				.parameter().id("column").name("action.hide-rows.column.name").description("action.hide-rows.column.desc")
				.type(Types.VARIABLE).create().parameter().id("value").name("action.hide-rows.value.name")
				.description("action.hide-rows.value.desc").type(Types.STRING).create();
	}

}

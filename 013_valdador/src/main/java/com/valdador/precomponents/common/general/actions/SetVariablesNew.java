/*
 * Defines the set-variables-new action, which may be attached to forms and buttons. The builder
 * gets its id, a message-key name, a literal description, an icon, a category and five parameters.
 * The runtime behaviour lives in the script resource named by @ActionsScript.
 */
package com.valdador.precomponents.common.general.actions;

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
@ActionsScript("scripts/actions/set-variables-new.js")
public class SetVariablesNew {

	/**
	 * values is declared as a string array next to the variable array. Of the three boolean flags,
	 * only whileChange (default true) and noInit (default false) carry defaults, and initiation
	 * has none.
	 */
	@Define
	public void action(ActionDefinitionBuilder action) {
		action
			.id("set-variables-new")
			.name("action.setvariables.name.new")
			.description("Zmodyfikowana wersja ustawiania zmiennych")
			.icon(SilkIconPack.APPLICATION_FORM_EDIT)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.form(), ActionDestination.button())
			.parameter()
				.id("variables")
				.name("action.setvariables.variables.name")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("values")
				.name("action.setvariables.values.name")
				.type(Types.STRING_ARRAY)
				.create()
			.parameter()
				.id("initiation")
				.name("action.setvariables.initiation.name")
				.description("action.setvariables.initiation.desc")
				.type(Types.BOOLEAN)
				.create()
			.parameter()
				.id("whileChange")
				.name("action.setvariables.whileChange.name")
				.description("action.setvariables.whileChange.desc")
				.type(Types.BOOLEAN)
				.defaultValue(true)
				.create()
			.parameter()
				.id("noInit")
				.name("Bez inicjalizacji")
				.type(Types.BOOLEAN)
				.defaultValue(false)
				.create();
	}

}

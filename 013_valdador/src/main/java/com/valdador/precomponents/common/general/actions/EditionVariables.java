/*
 * Defines the pre-edition-variables action, and its builder chain sets literal names and
 * descriptions rather than message keys. The action may be attached to a form, a variable or a
 * variable set. It declares one integer context variable, currentRow, and four parameters, while
 * the runtime behaviour lives in the script resource named by @ActionsScript.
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
@ActionsScript("scripts/actions/pre-edition-variables.js")
public class EditionVariables {

	/**
	 * The currentRow context variable reuses the name key of the block-table-buttons action. Both
	 * variables and contextCondition are marked optional(), so a configured action may leave them
	 * out. enableEdit and onlyInit are booleans that each carry a false default.
	 */
	@Define
	public void action(ActionDefinitionBuilder action) {
		action
			.id("pre-edition-variables")
			.name("Blokowanie/oblokowanie zmiennych")
			.description("Wersja z inicjacja")
			.icon(SilkIconPack.APPLICATION_EDIT)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.form(), ActionDestination.variable(), ActionDestination.variableSet())
			.contextVariable()
				.id("currentRow")
				.name("action.block-table-buttons.currentRow.name")
				.type(Types.INTEGER)
				.create()
			.parameter()
				.id("variables")
				.name("Zmienne")
				.description("Zmienne do zablkowania/odblokowania")
				.type(Types.VARIABLE_ARRAY)
				.optional()
				.create()
			.parameter()
				.id("contextCondition")
				.name("Warunek")
				.description("Warunek zablokowania/odblokowania")
				.optional()
				.type(Types.FUNCTION)
				.create()
			.parameter()
				.id("enableEdit")
				.name("Odblokouj/zablokuj")
				.description("Wskazuje czy odblkowac(true) czy zablokowac(false)")
				.type(Types.BOOLEAN)
				.defaultValue(false)
				.create()
			.parameter()
				.id("onlyInit")
				.name("Tylko inicjacja")
				.type(Types.BOOLEAN)
				.defaultValue(false)
				.create();
	}

	
}

/*
 * Declares the "set-row-modified" form action, whose work is done by the script named in
 * @ActionsScript. Its @Define method builds the same context variable and parameters as the
 * set-row action, down to the set-row message keys, and adds one optional "updateVariable"
 * parameter at the end. Only the action's own id, name, description and the new parameter use
 * set-row-modified keys.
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

/**
 * This class holds no logic; the referenced script carries out the action.
 */
@Actions
@Deprecated
@ActionsScript("scripts/actions/set-row-modified.js")
public class SetRowModified {


	@Define
	public void action(ActionDefinitionBuilder action) {
		// The chain matches set-row step for step: same "currentRow" integer context variable,
		// same defaults (true for adding, updating and initialization, false for underButton,
		// "Ustaw" for buttonName) and the same optional pair. Keep the two classes in step when a
		// shared parameter changes.
		action
			.id("set-row-modified")
			.name("action.set-row-modified.name")
			.description("action.set-row-modified.desc")
			.icon(SilkIconPack.TABLE)
			.category(Categories.PROTOTYPE)
			.destination(ActionDestination.variableSet())
			.contextVariable().id("currentRow").name("action.set-row.currentRow.name").type(Types.INTEGER).create()
			.parameter()
				.id("function")
				.name("action.set-row.function.name")
				.type(Types.FUNCTION)
				.create()
			.parameter()
				.id("column")
				.name("action.set-row.column.name")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("adding")
				.name("action.set-row.adding.name")
				.type(Types.BOOLEAN)
				.defaultValue(true)
				.create()
			.parameter()
				.id("updating")
				.name("action.set-row.updating.name")
				.type(Types.BOOLEAN)
				.defaultValue(true)
				.create()
			.parameter()
				.id("updatingColumns")
				.name("action.set-row.updatingColumns.name")
				.type(Types.VARIABLE_ARRAY)
				.optional()
				.create()
			.parameter()
				.id("initialization")
				.name("action.set-row.initialization.name")
				.type(Types.BOOLEAN)
				.defaultValue(true)
				.create()
			.parameter()
				.id("condition")
				.name("action.set-row.condition.name")
				.description("action.set-row.condition.desc")
				.type(Types.FUNCTION)
				.optional()
				.create()
			.parameter()
				.id("underButton")
				.name("action.set-row.underButton.name")
				.description("action.set-row.underButton.desc")
				.type(Types.BOOLEAN)
				.defaultValue(false)
				.create()
			.parameter()
				.id("buttonName")
				.name("action.set-row.buttonName.name")
				.type(Types.STRING)
				.defaultValue("Ustaw")
				.create()
			.parameter()
				.id("updateVariable")
				.name("action.set-row-modified.updateVariable.name")
				.description("action.set-row-modified.updateVariable.desc")
				.type(Types.VARIABLE)
				.optional()
				.create();
	}

}

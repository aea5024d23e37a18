/*
 * Registers a form action for rows of a table. The @Define method fills an ActionDefinitionBuilder
 * with the action's id, translation keys, icon, category and a variable-set destination. It then
 * declares one integer context variable and seven parameters. The class holds no state and
 * computes nothing itself; its annotations mark it for the framework and tie it to a script
 * resource.
 */
package com.valdador.cuf.common.currency.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/currency-in-table.js")
public class CurrencyInTable {
	
	/**
	 * The framework hands in the builder, and this method only describes the action through it.
	 */
	@Define
	public void action(ActionDefinitionBuilder action) {
		// Each .contextVariable() or .parameter() opens a nested builder that .create() closes,
		// returning to the action builder so the next call can chain. Every name and description
		// here is a translation key except those of variableToSet, which are literal text.
		action.id("currency-in-table").name("action.currency-in-table.name").description("action.currency-in-table.desc")
				.icon(SilkIconPack.MONEY)
				.category(Categories.CURRENCY)
				.destination(ActionDestination.variableSet())
				.contextVariable()
					.id("currentRow")
					.name("action.currency-in-table.currentRow.name")
					.type(Types.INTEGER)
					.create()
				.parameter()
					.id("dbName")
					.name("action.currency-in-table.dbName.name")
					.type(Types.STRING)
					.create()
				.parameter()
					.id("function")
					.name("action.currency-in-table.function.name")
					.type(Types.FUNCTION)
					.create()
				.parameter()
					.id("currencyDate")
					.name("action.currency-in-table.date.name")
					.type(Types.DATE)
					.create()
				.parameter()
					.id("currencyColumn")
					.name("action.currency-in-table.currencyColumn.name")
					.type(Types.VARIABLE)
					.create()
				.parameter()
					.id("courseColumn")
					.name("action.currency-in-table.courseColumn.name")
					.type(Types.VARIABLE)
					.create()
				.parameter()
					.id("resultColumn")
					.name("action.currency-in-table.resultColumn.name")
					.type(Types.VARIABLE)
					.create()
				.parameter()
					.id("variableToSet")
					.name("Zmienna do ustawienia")
					.description("Ustawia t\u0119 zmienn\u0105 na 0 po wykonaniu akcji")
					.type(Types.VARIABLE)
					.create();
	}
}

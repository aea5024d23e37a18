/*
 * Defines a form action in the currency category, marked with @Actions and linked to an
 * exchange-rate script. Its single method fills the supplied builder with the action's id,
 * translation keys, icon, destination and two input parameters.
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
@ActionsScript("scripts/actions/exchange-rate-action.js")
public class ExchangeRate {

	@Define
	public void action(ActionDefinitionBuilder action) {
		// The result goes to a variable destination, and the action takes two inputs: a string
		// with id currency and a date with id date. Each parameter() chain ends with create()
		// before the next one starts.
		action
		.id("exchange-rate-action")
		.name("action.exchangerate.name")
		.description("action.exchangerate.desc")
		.icon(SilkIconPack.APPLICATION_FORM)
		.category(Categories.CURRENCY)
		.destination(ActionDestination.variable())
		.parameter()
			.id("currency")
			.name("action.exchangerate.currency.name")
			.description("action.exchangerate.currency.desc")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("date")
			.name("action.exchangerate.date.name")
			.type(Types.DATE)
			.create();
	}
}

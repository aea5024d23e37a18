/*
 * Declares a budget workflow form action with the id "budget-window-button". The class only
 * supplies metadata: its behaviour in the browser comes from the script named in @ActionsScript.
 * The framework passes a builder to the @Define method. The chained calls set the display keys,
 * icon, budget category and a variable-set destination, then declare one integer context variable
 * and seven parameters.
 */
package com.valdador.cuf.common.budget.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/budget-window-button.js")
public class BudgetWindowButton {
	
	/**
	 * Each contextVariable() or parameter() call opens a nested builder, and its create() returns
	 * to the action builder so the chain can go on. Dropping a create() would break the chain.
	 */
	@Define
    public void action(ActionDefinitionBuilder action) {
        // Of the seven parameters, only cer and mer are optional, and both default to null.
        // windowName is typed FUNCTION while the other parameters are strings.
        action
	        .id("budget-window-button")
	        .name("action.budget-window-button.name")
	        .description("action.budget-window-button.desc")
	        .icon(SilkIconPack.APPLICATION)
	        .category(Categories.BUDGET)
	        .destination(ActionDestination.variableSet())
	        .contextVariable()
		        .id("currentRow")
		        .name("action.budget-window-button.currentRow.name")
		        .type(Types.INTEGER)
		        .create()
	        .parameter()
		        .id("databaseName")
		        .name("action.budget-window-button.databaseName.name")
		        .type(Types.STRING)
		        .create()
	        .parameter()
		        .id("ou")
		        .name("action.budget-window-button.ou.name")
		        .type(Types.STRING)
		        .create()
	        .parameter()
		        .id("cer")
		        .name("action.budget-window-button.cer.name")
		        .type(Types.STRING)
		        .optional()
		        .defaultValue(null)
		        .create()
	        .parameter()
		        .id("mer")
		        .name("action.budget-window-button.mer.name")
		        .type(Types.STRING)
		        .optional()
		        .defaultValue(null)
		        .create()
	        .parameter()
		        .id("buttonName")
		        .name("action.budget-window-button.buttonName.name")
		        .type(Types.STRING)
		        .create()
	        .parameter()
		        .id("windowName")
		        .name("action.budget-window-button.windowName.name")
		        .type(Types.FUNCTION)
		        .create()
	        .parameter()
		        .id("rok")
		        .name("action.budget-window-button.rok.name")
		        .type(Types.STRING)
		        .create()
        ;
    }
}

/*
 * Checks that the registry holds the budget window button and the currency-in-table action with
 * the expected script, destinations, context variables and parameters. declaration() renders each
 * registered definition as one space-separated string, and the test compares that string whole.
 */
package com.valdador.cuf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.ParameterDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The budget window button and the currency-in-table action: declarations whose behaviour is a script. */
class BudgetCurrencyActionsTest {

    /** Script, destinations ("kind:parameter"), context variables ("$id:type") and parameters ("id:type", "?" when optional). */
    private static String declaration(String id) throws Exception {
        // The harness is set up before the Spring registry is looked up.
        Platform.harness();
        // One action is found by a short id and the other by its full class name, both under
        // Kind.ACTION.
        ComponentRegistry.Registered action = SpringContext.getBean(ComponentRegistry.class).get(Kind.ACTION, id);
        List<String> parts = new ArrayList<String>();
        parts.add(action.getType().getAnnotation(ActionsScript.class).value());
        // Destinations come back untyped, hence the casts.
        for (Object destination : action.getDefinition().getDestinations()) {
            parts.add(((ActionDestination) destination).getKind() + ":" + ((ActionDestination) destination).getParameter());
        }
        for (ParameterDefinition variable : action.getDefinition().getContextVariables()) {
            parts.add("$" + variable.getId() + ":" + variable.getType());
        }
        // Here parameters follow the context variables, and each list keeps the registry's order,
        // so reordering a declaration changes the string.
        for (ParameterDefinition parameter : action.getDefinition().getParameters()) {
            parts.add(parameter.getId() + ":" + parameter.getType() + (parameter.isOptional() ? "?" : ""));
        }
        return String.join(" ", parts);
    }

    @Test
    void registryHoldsTheBudgetAndCurrencyActionsWithTheirDefinitions() throws Exception {
        // windowName is expected as a function, and rok comes last, after the optional cer and
        // mer.
        assertEquals("scripts/actions/budget-window-button.js variableSet:null $currentRow:integer databaseName:string ou:string"
                + " cer:string? mer:string? buttonName:string windowName:function rok:string", declaration("budget-window-button"));
        assertEquals("scripts/actions/currency-in-table.js variableSet:null $currentRow:integer dbName:string function:function"
                + " currencyDate:date currencyColumn:variable courseColumn:variable resultColumn:variable variableToSet:variable",
                declaration("com.valdador.cuf.common.currency.actions.CurrencyInTable"));
    }
}

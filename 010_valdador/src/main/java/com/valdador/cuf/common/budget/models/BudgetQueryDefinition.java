package com.valdador.cuf.common.budget.models;

/**
 * The budget window's request: the budget definition the form sends as JSON.
 */
public class BudgetQueryDefinition extends BudgetDefinition {
}

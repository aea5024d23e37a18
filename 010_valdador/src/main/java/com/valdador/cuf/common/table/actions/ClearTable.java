/*
 * Declares the "clear-table" table action, implemented in clear-table.js, with metadata and
 * variable-set placement only.
 */
package com.valdador.cuf.common.table.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/clear-table.js")
public class ClearTable {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // No parameter() is declared, so the action takes no configuration, and the chain ends at
        // destination without the create() call that closes each parameter elsewhere.
        action
                .id("clear-table")
                .name("action.clear-table.name")
                .description("action.clear-table.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet());
    }
}

/*
 * Declares the "clear-table-on-change" action, implemented in clear-table-on-change.js, with two
 * string parameters: expectedValue and tableId.
 */
package com.valdador.cuf.common.table.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript("scripts/actions/clear-table-on-change.js")
public class ClearTableOnChange {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // ActionDestination.variable() places this action on a single variable, unlike the
        // variable-set placement of the other table actions here. tableId is a plain STRING rather
        // than a VARIABLE, so the table is named by text instead of being picked as a variable.
        // Neither parameter is optional.
        action
                .id("clear-table-on-change")
                .name("action.clear-table-on-change.name")
                .description("action.clear-table-on-change.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variable())
                .parameter()
                .id("expectedValue")
                .name("action.clear-table-on-change.expectedValue.name")
                .description("action.clear-table-on-change.expectedValue.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("tableId")
                .name("action.clear-table-on-change.tableId.name")
                .description("action.clear-table-on-change.tableId.desc")
                .type(Types.STRING)
                .create();
    }
}

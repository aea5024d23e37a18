/*
 * Declares a table-category form action, sum-column, whose destination is a variable set and which
 * is paired with the script at scripts/actions/sum-column.js. Its two parameters, column and
 * variable, are both variable references with no default value and no optional() flag.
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
@ActionsScript("scripts/actions/sum-column.js")
public class SumColumn {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // Each parameter() block is closed by create(), which hands the chain back so the next
        // parameter can follow it.
        action.id("sum-column")
                .name("action.sum-column.name")
                .description("action.sum-column.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("column")
                .name("action.sum-column.column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("variable")
                .name("action.sum-column.variable.name")
                .type(Types.VARIABLE)
                .create();
    }
}

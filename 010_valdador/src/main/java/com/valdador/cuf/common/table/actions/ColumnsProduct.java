/*
 * Declares the "columns-product" table action, implemented in columns-product.js. It takes a list
 * of source columns, one result column and an optional afterColumnsChange list of columns.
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
@ActionsScript("scripts/actions/columns-product.js")
public class ColumnsProduct {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "columns" is a VARIABLE_ARRAY while "resultColumn" is a single VARIABLE, so many source
        // columns map to one result column. Both lack optional() and are required; only
        // afterColumnsChange may be left out. Placement is variableSet() alone, whereas
        // CalculateColumns also allows a button.
        action
                .id("columns-product")
                .name("action.columns-product.name")
                .description("action.columns-product.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("columns")
                .name("action.columns-product.columns.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("resultColumn")
                .name("action.columns-product.result-column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("afterColumnsChange")
                .name("action.columns-product.after-columns-change.name")
                .description("action.columns-product.after-columns-change.desc")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create();
    }
}

/*
 * Declares the "calculate-columns" table action, whose logic is in calculate-columns.js. The
 * @Define method only describes the action to the platform: where it may be placed and six
 * parameters naming the source columns, the calculation kind, the result column, an initialize
 * flag and two further column lists.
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
@ActionsScript("scripts/actions/calculate-columns.js")
public class CalculateColumns {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // Two destinations are passed, so the action can be attached either to a variable set or
        // to a button. calcType is a plain STRING with no allowed values listed, so nothing on the
        // Java side checks which calculation is named. Only afterColumnsChange and setToZero are
        // optional(); the other four parameters are required.
        action
                .id("calculate-columns")
                .name("action.calculate-columns.name")
                .description("action.calculate-columns.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet(), ActionDestination.button())
                .parameter()
                .id("columns")
                .name("action.calculate-columns.columns.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("calcType")
                .name("action.calculate-columns.calc-type.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("resultColumn")
                .name("action.calculate-columns.result-column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("initialize")
                .name("action.calculate-columns.initialize.name")
                .type(Types.BOOLEAN)
                .create()
                .parameter()
                .id("afterColumnsChange")
                .name("action.calculate-columns.after-columns-change.name")
                .description("action.calculate-columns.after-columns-change.desc")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("setToZero")
                .name("action.calculate-columns.set-to-zero.name")
                .description("action.calculate-columns.set-to-zero.desc")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create();
    }
}

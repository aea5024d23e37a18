/*
 * Declares the "checkbox-column" table action, implemented in checkbox-column.js. The Java part
 * gives its tick icon, table category, variable-set placement and one "column" parameter.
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
@ActionsScript("scripts/actions/checkbox-column.js")
public class CheckBoxColumn {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "column" is a single VARIABLE, not an array, so each configured action names exactly one
        // column; with no optional() call it is required.
        action
                .id("checkbox-column")
                .name("action.checkbox-column.name")
                .description("action.checkbox-column.desc")
                .icon(SilkIconPack.TICK)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("column")
                .name("action.checkbox-column.column.name")
                .type(Types.VARIABLE)
                .create();
    }
}

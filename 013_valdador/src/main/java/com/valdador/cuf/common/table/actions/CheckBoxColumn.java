/*
 * Declares a table action with the id checkbox-column that writes to a variable set and takes one
 * variable-typed parameter named column, paired with a client-side script.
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

    /**
     * The builder is passed in and filled in place, so the method returns nothing.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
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

/*
 * Declares the "delete-selected" table action, implemented in delete-selected.js and configured by
 * a button name, a column and a value.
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
@ActionsScript("scripts/actions/delete-selected.js")
public class DeleteSelected {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // All three parameters lack optional(), so each is required. "column" is a single
        // VARIABLE, while "buttonName" and "value" are plain STRINGs, so the value is entered as
        // text rather than taken from a variable. Placement is variableSet() only.
        action
                .id("delete-selected")
                .name("action.delete-selected.name")
                .description("action.delete-selected.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("buttonName")
                .name("action.delete-selected.buttonName.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("column")
                .name("action.delete-selected.column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("value")
                .name("action.delete-selected.value.name")
                .type(Types.STRING)
                .create();
    }
}

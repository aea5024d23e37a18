/*
 * Registers the "block-column-edit" table action, whose behaviour is in the block-column-edit.js
 * script named by @ActionsScript. The Java side only declares its metadata, its placement on a
 * variable set and a single "columns" variable-array parameter.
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
@ActionsScript("scripts/actions/block-column-edit.js")
public class BlockColumnEdit {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "columns" has no optional() call, unlike the optional parameters in other definitions,
        // so it is declared as required.
        action
                .id("block-column-edit")
                .name("action.block-column-edit.name")
                .description("action.block-column-edit.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("columns")
                .name("action.block-column-edit.columns.name")
                .type(Types.VARIABLE_ARRAY)
                .create();
    }
}

/*
 * Declares the table action "init-values" and links it to its script. The @Define method
 * configures the supplied builder with keys, icon, table category, a variable-set destination and
 * two required parameters.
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
@ActionsScript("scripts/actions/init-values.js")
public class InitValues {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // "columns" takes an array of variables and "values" an array of strings. Neither is
        // marked optional, and the builder chain ends at the last create().
        action
                .id("init-values")
                .name("action.init-values.name")
                .description("action.init-values.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("columns")
                .name("action.init-values.columns.name")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("values")
                .name("action.init-values.values.name")
                .type(Types.STRING_ARRAY)
                .create();

    }
}

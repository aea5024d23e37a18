/*
 * Registers a form action, run by edition-variables.js, that can be attached to a form, a variable
 * or a variable set. Besides its three parameters, it declares an integer context variable named
 * currentRow.
 */
package com.valdador.cuf.common.general.actions;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

@Actions
@ActionsScript(value = "scripts/actions/edition-variables.js")
public class EditionVariables {

    @Define
    public void action(ActionDefinitionBuilder action) {
        // currentRow reuses the name key of the block-table-buttons action and has no description
        // key. variables and contextCondition are both optional, so a configuration may give
        // neither, and contextCondition takes a function value. enableEdit is the only parameter
        // with a default, so when it is unset it is read as false.
        action.id("edition-variables")
                .name("action.edition-variables.name")
                .description("action.edition-variables.desc")
                .icon(SilkIconPack.APPLICATION_EDIT)
                .category(Categories.GENERAL)
                .destination(ActionDestination.form(), ActionDestination.variable(), ActionDestination.variableSet())
                .contextVariable()
                .id("currentRow")
                .name("action.block-table-buttons.currentRow.name")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("variables")
                .name("action.edition-variables.variables.name")
                .description("action.edition-variables.variables.desc")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("contextCondition")
                .name("action.edition-variables.condition.name")
                .description("action.edition-variables.condition.desc")
                .optional()
                .type(Types.FUNCTION)
                .create()
                .parameter()
                .id("enableEdit")
                .name("action.edition-variables.enableEdit.name")
                .description("action.edition-variables.enableEdit.desc")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .create();
    }
}

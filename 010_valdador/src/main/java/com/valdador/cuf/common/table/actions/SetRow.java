/*
 * Declares the table action "set-row" and links it to its script. It has a variable-set
 * destination, an integer context variable "currentRow" and nine parameters. Four of the
 * parameters are booleans with defaults, one is a string with a literal default, two are required
 * inputs (a function and a column variable) and two are optional.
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
@ActionsScript("scripts/actions/set-row.js")
public class SetRow {

    /**
     * Called with the framework's builder. The context variable is declared before the parameters,
     * and each parameter is closed by create() before the next begins.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // defaultValue() makes "adding", "updating" and "initialization" true and "underButton"
        // false, and gives "buttonName" a literal default rather than a key. "updatingColumns" is
        // an optional variable array. "condition" is an optional function with a description key,
        // with the same id and type as in JSONDataToDT.
        action
                .id("set-row")
                .name("action.set-row.name")
                .description("action.set-row.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(
                        ActionDestination.variableSet()
                )
                .contextVariable()
                .id("currentRow")
                .name("action.set-row.currentRow.name")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("function")
                .name("action.set-row.function.name")
                .type(Types.FUNCTION)
                .create()
                .parameter()
                .id("column")
                .name("action.set-row.column.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("adding")
                .name("action.set-row.adding.name")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("updating")
                .name("action.set-row.updating.name")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("updatingColumns")
                .name("action.set-row.updatingColumns.name")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
                .parameter()
                .id("initialization")
                .name("action.set-row.initialization.name")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("condition")
                .name("action.set-row.condition.name")
                .description("action.set-row.condition.desc")
                .type(Types.FUNCTION)
                .optional()
                .create()
                .parameter()
                .id("underButton")
                .name("action.set-row.underButton.name")
                .description("action.set-row.underButton.desc")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .create()
                .parameter()
                .id("buttonName")
                .name("action.set-row.buttonName.name")
                .type(Types.STRING)
                .defaultValue("Ustaw")
                .create();

    }
}

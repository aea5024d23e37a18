/*
 * Declares the table action "json-data-to-dt" and links it to its script. Unlike the variable-set
 * actions beside it, it may be placed on a button or on a single variable. It exposes an integer
 * context variable "currentRow" alongside three parameters.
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
@ActionsScript("scripts/actions/json-data-to-dt.js")
public class JSONDataToDT {

    @Define
    public void action(ActionDefinitionBuilder action) {

        // destination() receives two values here, so both placements are offered.
        // contextVariable() is declared before the parameters and closed by its own create().
        // "tableId" is a string and "contentVariable" a single variable. Only "condition", a
        // function, is optional and carries a description key.
        action
                .id("json-data-to-dt")
                .name("action.json-data-to-dt.name")
                .description("action.json-data-to-dt.desc")
                .icon(SilkIconPack.TABLE)
                .category(Categories.TABLE)
                .destination(ActionDestination.button(), ActionDestination.variable())
                .contextVariable()
                .id("currentRow")
                .name("action.json-data-to-dt.currentRow.name")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("tableId")
                .name("action.json-data-to-dt.tableId.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("contentVariable")
                .name("action.json-data-to-dt.contentVariable.name")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("condition")
                .name("action.json-data-to-dt.condition.name")
                .description("action.json-data-to-dt.condition.desc")
                .type(Types.FUNCTION)
                .optional()
                .create();


    }
}

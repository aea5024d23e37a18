/*
 * Declares the "data-table-from-db-action" table action, implemented in
 * data-table-from-db-action.js. Its eleven parameters name a database and a query key with query
 * parameters, and describe result columns through names, indexes and types. They also list dynamic
 * variables and set a page size and three boolean flags.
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
@ActionsScript("scripts/actions/data-table-from-db-action.js")
public class DataTableFromDBAction {
    /**
     * queryParameters is a STRING_ARRAY of fixed text, while dynamicVariables is a VARIABLE_ARRAY
     * of variable references. columnIndexes is also typed STRING_ARRAY, so the indexes are
     * configured as strings rather than numbers.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {
        // None of the parameters calls optional(). Four of them carry defaults: pageSize starts at
        // 100, and overwrite, moving and numbered each start as true when not set.
        action
                .id("data-table-from-db-action")
                .name("action.datatablefromdb.name")
                .description("action.datatablefromdb.desc")
                .icon(SilkIconPack.APPLICATION_FORM)
                .category(Categories.TABLE)
                .destination(ActionDestination.variableSet())
                .parameter()
                .id("datebaseName")
                .name("action.datatablefromdb.datebaseName.name")
                .description("action.datatablefromdb.datebaseName.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("queryKey")
                .name("action.datatablefromdb.query-key.name")
                .description("action.datatablefromdb.query-key.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("queryParameters")
                .name("action.datatablefromdb.query-parameters.name")
                .description("action.datatablefromdb.query-parameters.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("columnNames")
                .name("action.datatablefromdb.columnNames.name")
                .description("action.datatablefromdb.columnNames.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("columnIndexes")
                .name("action.datatablefromdb.columnIndexes.name")
                .description("action.datatablefromdb.columnIndexes.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("columnTypes")
                .name("action.datatablefromdb.column-types.name")
                .description("action.datatablefromdb.column-types.desc")
                .type(Types.STRING_ARRAY)
                .create()
                .parameter()
                .id("dynamicVariables")
                .name("action.datatablefromdb.dynamicVariables.name")
                .description("action.datatablefromdb.dynamicVariables.desc")
                .type(Types.VARIABLE_ARRAY)
                .create()
                .parameter()
                .id("pageSize")
                .name("action.datatablefromdb.pageSize.name")
                .description("action.datatablefromdb.pageSize.desc")
                .type(Types.INTEGER)
                .defaultValue(100)
                .create()
                .parameter()
                .id("overwrite")
                .name("action.datatablefromdb.overwrite.name")
                .description("action.datatablefromdb.overwrite.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("moving")
                .name("action.datatablefromdb.moving.name")
                .description("action.datatablefromdb.moving.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("numbered")
                .name("action.datatablefromdb.numbered.name")
                .description("action.datatablefromdb.numbered.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create();
    }
}

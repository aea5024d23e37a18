/*
 * Declares the "processdata-from-query-action" action in the database category, attachable to a
 * variable, a button or a form, with its client side in data-from-query.js. Its inputs carry the
 * same values that PredefinedQueryExecutor.executeQueryAndSetVariables takes: database, query
 * table, query name, query parameters, target variables, a multiple-values method and an overwrite
 * flag, plus an optional dynamic table id.
 */
package com.valdador.cuf.common.db.action;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

/**
 * The script path names the client code that runs the action when it fires.
 */
@Actions
@ActionsScript("scripts/actions/data-from-query.js")
public class GetDataFromPredefinedQueryAction {
	
    /**
     * Only metadata is built here; the builder collects the definition and nothing is returned.
     */
    @Define
    public void action(ActionDefinitionBuilder action) {

    	// queryTable, queryParams, dynamicTableId and multiVals are optional; overwrite defaults
    	// to false, which makes array targets append returned values instead of replacing them,
    	// and an unset multiVals is handled as block.
    	action.id("processdata-from-query-action")
    		.name("application.database.get_querydata.name")
    		
    		.description("action.database.get_querydata.desc")
    		.category(Categories.DATABASE)
    		.icon(SilkIconPack.DATABASE)
    		.destination(ActionDestination.variable(), ActionDestination.button(false), ActionDestination.form())
    		.parameter().id("database").name("application.database.defaults.db.name").description("application.database.defaults.db.desc").type(Types.STRING).create()
    		.parameter().id("queryTable").name("application.database.get_querydata.query_table.name").description("application.database.get_querydata.query_table.desc").type(Types.STRING).optional().create()
    		.parameter().id("queryName").name("application.database.get_querydata.query_name.name").description("application.database.get_querydata.query_name.desc").type(Types.STRING).create()
    		.parameter().id("queryParams").optional().name("application.database.get_querydata.query_params.name").description("application.database.get_querydata.query_params.desc").type(Types.STRING_ARRAY).create()
    		.parameter().id("targetVariables").name("application.database.get_querydata.target_vars.name").description("application.database.get_querydata.target_vars.desc").type(Types.VARIABLE_ARRAY).create()
    		.parameter().id("dynamicTableId").name("action.database.get_querydata.tableId.name").description("action.database.get_querydata.tableId.desc").type(Types.STRING).optional().create()
    		.parameter().id("multiVals").name("application.database.get_querydata.multiple_vals_handling.name").description("application.database.get_querydata.multiple_vals_handling.desc").type(Types.STRING).optional().create()
    		.parameter().id("overwrite").name("application.database.get_querydata.overwrite.name").description("application.database.get_querydata.overwrite.desc").type(Types.BOOLEAN).defaultValue(Boolean.FALSE).create();
    }
}

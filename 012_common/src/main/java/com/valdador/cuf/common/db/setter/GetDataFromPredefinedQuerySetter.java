/*
 * Registers a workflow variable setter that runs a predefined query and writes its results into
 * form variables. The framework calls definition to learn the setter's id, display keys, category,
 * icon and parameters, then calls set with the configured values. set only delegates: running the
 * query, spreading several result values over the target variables and deciding whether to
 * overwrite existing values all happen in the shared PredefinedQueryExecutor.
 */
package com.valdador.cuf.common.db.setter;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.PredefinedQueryExecutor;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@VariableSetter
public class GetDataFromPredefinedQuerySetter {

	private static final Logger log = LoggerFactory.getLogger(GetDataFromPredefinedQuerySetter.class);

	@Autowired
	private PredefinedQueryExecutor executor;

	@Define
	public void definition(VariableSetterDefinitionBuilder builder) { //@formatter:off
		// The parameter ids match the argument names of set, whose @Param annotations carry no
		// explicit id. Here database, queryName and targetVariables are required, queryTable,
		// queryParams and multiVals are optional, and overwrite defaults to true.
		builder.id("processdata-from-query-setter")
		.name("application.database.get_querydata.name")
		.description("setter.database.get_querydata.desc")
		.category(Categories.DATABASE)
		.icon(SilkIconPack.DATABASE)
		.parameter()
			.id("database")
			.name("application.database.defaults.db.name")
			.description("application.database.defaults.db.desc")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("queryTable")
			.name("application.database.get_querydata.query_table.name")
			.description("application.database.get_querydata.query_table.desc")
			.type(Types.STRING)
			.optional()
			.create()
		.parameter()
			.id("queryName")
			.name("application.database.get_querydata.query_name.name")
			.description("application.database.get_querydata.query_name.desc")
			.type(Types.STRING)
			.create()
		.parameter()
			.id("queryParams")
			.optional()
			.name("application.database.get_querydata.query_params.name")
			.description("application.database.get_querydata.query_params.desc")
			.type(Types.STRING_ARRAY)
			.create()
		.parameter()
			.id("targetVariables")
			.name("application.database.get_querydata.target_vars.name")
			.description("application.database.get_querydata.target_vars.desc")
			.type(Types.VARIABLE_ARRAY)
			.create()
		.parameter()
			.id("multiVals")
			.name("application.database.get_querydata.multiple_vals_handling.name")
			.description("application.database.get_querydata.multiple_vals_handling.desc")
			.type(Types.STRING)
			.optional()
			.create()
		.parameter()
			.id("overwrite")
			.name("application.database.get_querydata.overwrite.name")
			.description("application.database.get_querydata.overwrite.desc")
			.type(Types.BOOLEAN)
			.defaultValue(Boolean.TRUE)
			.create(); //@formatter:on
	}

	/**
	 * Values are handed to the executor exactly as received, so any defaulting of a missing
	 * queryTable, queryParams, multiVals or overwrite happens there.
	 */
	public void set(ActivityContextMap activityContext, @Param String database, @Param String queryTable,
			@Param String queryName, @Param String[] queryParams, @Param Variable[] targetVariables,
			@Param String multiVals, @Param Boolean overwrite) {
		// A failed query or assignment is logged and passed on, so the form gets the error.
		try {
			this.executor.executeQueryAndSetVariables(activityContext, database, queryTable, queryName, queryParams,
					targetVariables, multiVals, overwrite);
		} catch (Exception e) {
			log.error("Could not execute setter.", e);
			// Wrapping in RuntimeException lets checked exceptions from the executor leave a
			// method that declares none, with the original kept as the cause.
			throw new RuntimeException("Could not execute setter.", e);
		}
	}
}

/*
 * Defines a deprecated variable setter, variable-from-db, that fills a workflow variable with one
 * column read from a database. The @Define method declares the parameters. At run time, set
 * unwraps the query-parameter variables through getParams. It passes them, with the database,
 * table, query, column and column type, to the injected DBSynchronizingService, and stores the
 * returned array in the target variable.
 */
package com.valdador.cuf.common.db.setters;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@VariableSetter
public class VariableFromDBSetter {

	public static Logger log = Logger.getLogger(VariableFromDBSetter.class);

	@Autowired
	DBSynchronizingService dbeService;

	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder.id("variable-from-db").name("setter.variable-from-db.name").description("setter.variable-from-db.desc")
				.icon(SilkIconPack.APPLICATION).category(Categories.PROTOTYPE)

				.parameter().id("dbName").name("setter.variable-from-db.dbName.name").type(Types.STRING).create()

				.parameter().id("tableName").name("setter.variable-from-db.tableName.name").type(Types.STRING).create()

				.parameter().id("query").name("setter.variable-from-db.query.name").type(Types.STRING).create()

				.parameter().id("queryParams").name("setter.variable-from-db.queryParams.name")
				.type(Types.VARIABLE_ARRAY).optional().create()

				.parameter().id("column").name("setter.variable-from-db.column.name").type(Types.STRING).create()

				.parameter().id("columnType").name("setter.variable-from-db.columnType.name")
				.description("setter.variable-from-db.columnType.desc").type(Types.STRING).create()

				.parameter().id("variable").name("setter.variable-from-db.variable.name").type(Types.VARIABLE).create();

	}

	public void set(@Param("dbName") String dbName, @Param("tableName") String tableName,
			@Param("query") String query, @Param("queryParams") Variable[] queryParams,
			@Param("column") String column, @Param("columnType") String columnType,
			@Param("variable") Variable variable, AcceptanceContext context, ActivityContextMap contextMap) {
		// Values keep the order of queryParams, because the service receives them by position.
		Object[] params = getParams(queryParams);
		Object[] value = dbeService.getColumnFromTable(dbName, tableName, query, params, column, columnType);
		// The variable receives the whole Object[] returned by the service, not a single element
		// of it.
		variable.setValue(value);
	}

	/**
	 * Builds an array of the same length as queryParams, where slot i holds the value of variable
	 * i. For example, two variables yield a two-element array in the same order.
	 */
	private Object[] getParams(Variable[] queryParams) {
		Object[] params = new Object[queryParams.length];
		for (int i = 0; i < queryParams.length; i++) {
			params[i] = queryParams[i].getValue();
		}
		return params;
	}

}

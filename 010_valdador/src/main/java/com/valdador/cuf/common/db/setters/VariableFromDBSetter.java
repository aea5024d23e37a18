/*
 * Workflow setter that reads one column from a database table and stores the returned values in a
 * single variable. definition declares the parameters, of which only queryParams is optional. set
 * unwraps the values of the query-parameter variables and passes them, with the database, table,
 * query, column and column type, to DBSynchronizingService. It then assigns the returned array to
 * the target variable.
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

@VariableSetter
public class VariableFromDBSetter {

	public static Logger log = Logger.getLogger(VariableFromDBSetter.class);

	@Autowired
	DBSynchronizingService dbeService;


	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder.id("variable-from-db")
		.name("setter.variable-from-db.name")
		.description("setter.variable-from-db.desc")
		.icon(SilkIconPack.APPLICATION)
		.category(Categories.DATABASE)
		.parameter()
		.id("dbName")
		.name("setter.variable-from-db.dbName.name")
		.type(Types.STRING)
		.create()
		.parameter()
		.id("tableName")
		.name("setter.variable-from-db.tableName.name")
		.type(Types.STRING)
		.create()
		.parameter()
		.id("query")
		.name("setter.variable-from-db.query.name")
		.type(Types.STRING)
		.create()
		.parameter()
		.id("queryParams")
		.name("setter.variable-from-db.queryParams.name")
		.type(Types.VARIABLE_ARRAY)
		.optional()
		.create()
		.parameter()
		.id("column")
		.name("setter.variable-from-db.column.name")
		.type(Types.STRING)
		.create()
		.parameter()
		.id("columnType")
		.name("setter.variable-from-db.columnType.name")
		.description("setter.variable-from-db.columnType.desc")
		.type(Types.STRING)
		.create()
		.parameter()
		.id("variable")
		.name("setter.variable-from-db.variable.name")
		.type(Types.VARIABLE)
		.create();
	}

	public void set(@Param(value = "dbName") String dbName,	@Param(value = "tableName") String tableName,	@Param(value = "query") String query,
			@Param(value = "queryParams") Variable[] queryParams,	@Param(value = "column") String column,	@Param(value = "columnType") String columnType,
			@Param(value = "variable") Variable variable, AcceptanceContext context, ActivityContextMap contextMap) {
		
		Object[] params = getParams(queryParams);
		// params is never null here, because getParams maps an absent queryParams to an empty
		// array.
		Object[] value = dbeService.getColumnFromTable(dbName, tableName, query, params, column, columnType);
		
		// The whole Object[] is stored, not its first element, even when only one value comes
		// back.
		variable.setValue(value);

	}

	/**
	 * Example: variables holding "x" and 3 give {"x", 3}, in the same order. A null element in
	 * queryParams throws NullPointerException.
	 */
	private Object[] getParams(Variable[] queryParams) {
		// queryParams is an optional parameter and may be absent
		if(queryParams == null) {
			return new Object[0];
		}
		Object[] params = new Object[queryParams.length];
		for(int i =0;i<queryParams.length;i++) {
			params[i] = queryParams[i].getValue();
		}
		return params;
	}



}

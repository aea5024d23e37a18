package com.valdador.precomponents.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

public interface DBSynchronizingService {

	/**
	 * Upserts the rows into the table of the dbexplorer alias dbName, matching on keyColumns.
	 */
	void synchronizeData(String dbName, String tableName, List<Map<String, Object>> data, String[] keyColumns);

	/**
	 * Upserts the variables as columns colIds, one row per array element.
	 */
	void synchronizeProcessData(String dbName, String tableName, Variable[] variables, String[] colIds, String[] keyColumns);

	/**
	 * Runs the query stored in pm_dbqueries under queryName with the parameters bound by position.
	 */
	ListMultimap<String, Object> getRecordsReturnedByQueryName(String dbName, String queryName, Object[] queryParams);

	/**
	 * Runs the given SQL, reading the columns as the given types ("string", "float", "integer",
	 * "date", "datetime", "time", "boolean", "binary").
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query,
			Object[] queryParams, String[] columns, String[] columnsTypes);

}

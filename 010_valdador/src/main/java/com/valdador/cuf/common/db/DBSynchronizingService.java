/*
 * Declares the database operations the other classes rely on. These sync record lists or process
 * variables into a table, and run parameterized queries that return rows as a column-keyed
 * multimap or a list of maps. They also read a whole table or a single column and execute a query
 * with no result. The getRecordsReturnedByQuery overloads differ in how parameters arrive: as
 * strings, workflow variables, an activity context or plain objects.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.dbexplorer.database.Record;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

public interface DBSynchronizingService {

	void synchronizeData(String dbName, String tableName, List<Map<String, Object>> recordContent, String[] keyFields);
	void synchronizeProcessData(String dbName, String tableName, Variable[] variableMap, String[] dbFields, String[] processFields);
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, String[] variableMap, ActivityContextMap context);
	List<Map<String, Object>> getRecordsReturnedByQueryNEW(String dbName, String tableName, String query, String[] variableMap);
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, Variable[] variableMap);
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, String[] variableMap);
	List<Record> getAllRecordsFromChosenTable(String dbName, String tableName);
	/**
	 * DBPurchasesServiceImpl passes column names and their type names in the last two arrays.
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query,
			Object[] variableMap, String[] exportingDCField, String[] exportingProcessField);
	public List<Record> getProformData(String dbName, String tableName);
	Object[] getColumnFromTable(String dbName, String tableName, String column, Object[] variableMap,
			String exportingWhereField, String exportingOrderField);
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String query, Object[] parameters);
	void executeQuery(String dbName, String tableName, Object[] variableMap);
}

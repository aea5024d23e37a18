package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.dbexplorer.alias.Alias;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Page;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

/**
 * Database access keyed by an alias rather than a raw connection.
 */
public interface DBSynchronizingService {

	/**
	 * The compound key names pick the columns that identify a row when matching supplied data
	 * against the table.
	 */
	void synchronizeData(String dbName, String tableName, List<Map<String, Object>> data, String[] keyColumns);
	
	void synchronizeProcessData(String dbName, String tableName, Variable[] variables, Object[] constants, String[] colIds, String[] keyColumns);

	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String queryKey, String queryTable, String[] queryParams,
			ActivityContextMap activityContext);

	List<Map<String, Object>> getRecordsReturnedBySuppliedQuery(String dbName, String query, String[] queryParams,
			int firstResult, int maxResults, ActivityContextMap activityContext);

	/**
	 * The context map supplies values for the running activity.
	 */
	List<Map<String, Object>> getRecordsReturnedByQuery(String dbName, String queryKey, String queryTable, String[] queryParams, int firstResult,
			int maxResults, ActivityContextMap activityContext);

	List<Map<String, Object>> getRecordsReturnedByQuery(String dbName, String queryKey, String queryTable, String[] queryParams,
			Pagination pagination, ActivityContextMap activityContext);

	void executeQuery(String dbName, String queryKey, Object[] queryParams);

	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String queryKey, Object[] queryParams);

	List<Map<String, Object>> getRecordsReturnedByQueryNEW(String dbName, String queryKey, String queryTable, String[] queryParams);

	/**
	 * Runs the given SQL with the parameters bound to its '?' in order.
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, String[] queryParams);

	/**
	 * Runs the query stored under the key in pm_cust_dbquery with the variable values bound to its
	 * '?' in order.
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String queryKey, Variable[] queryParams);

	/**
	 * Runs the given SQL and returns only the named columns, read as the given types (string,
	 * float, integer, date, datetime, time, boolean, binary).
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, Object[] queryParams,
			String[] columns, String[] columnsTypes);

	/**
	 * Runs the query stored under the name with the parameters bound to its '?' in order.
	 */
	ListMultimap<String, Object> getRecordsReturnedByQueryName(String dbName, String queryName, Object[] queryParams);

	/**
	 * Runs the given SQL and returns the values of one column as an array of the column type.
	 */
	Object[] getColumnFromTable(String dbName, String tableName, String query, Object[] queryParams, String column, String columnType);

	/**
	 * Returns all rows of the table, ordered by column wartosc_faktury.
	 */
	List<Record> getAllRecordsFromChosenTable(String dbName, String tableName);

	/**
	 * Returns the rows of pm_cust_proformy whose nr_erp is the given contractor number.
	 */
	List<Record> getProformData(String dbName, String contractorERPNo);

	Long getCount(String dbName, String queryKey, Object[] queryParams);

	Long getCountByQuery(String dbName, String queryKey, String queryTable, String[] queryParams, ActivityContextMap activityContext);

	List<Map<String, Object>> getRecordsReturnedByQueryAsList(String dbName, String queryKey, Object[] queryParams, int start,
			int limit);
	Page<Record> getRecordsFromTableWithConstraints(String dbName, String tableName, Condition preliminaryConditions, ComponentQueryData queryData);
	
	List<Alias> getDataBaseAlias();

}

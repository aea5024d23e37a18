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
	void synchronizeData(String sqlTableName, String alias, List<Map<String, Object>> data, String[] compoundKeyNames);
	
	void synchronizeProcessData(String tableName, String alias, Variable[] variables, Object[] idCompoundKeyValues, String[] compoundKeyColumnNames, String[] filterColumns);

	ListMultimap<String, Object> getRecordsReturnedByQuery(String alias, String query, String filter, String[] filterColumns,
			ActivityContextMap context);

	/**
	 * This overload takes maxResults before firstRow, the reverse of the firstResult, maxResults
	 * order used below. Swapping the arguments still compiles.
	 */
	List<Map<String, Object>> getRecordsReturnedBySuppliedQuery(String query, String alias, String[] filterColumns,
			int maxResults, int firstRow, ActivityContextMap context);

	/**
	 * The filter is applied to the listed filter columns. The context map supplies values for the
	 * running activity.
	 */
	List<Map<String, Object>> getRecordsReturnedByQuery(String alias, String query, String filter, String[] filterColumns, int firstResult,
			int maxResults, ActivityContextMap context);

	List<Map<String, Object>> getRecordsReturnedByQuery(String alias, String query, String filter, String[] filterColumns,
			Pagination pagination, ActivityContextMap context);

	void executeQuery(String sqlTableName, String alias, Object[] args);

	ListMultimap<String, Object> getRecordsReturnedByQuery(String alias, String query, Object[] args);

	List<Map<String, Object>> getRecordsReturnedByQuery(String alias, String query, String filter, String[] filterColumns);

	Long getCount(String alias, String table, Object[] filters);

	Long getCountByQuery(String alias, String query, String filter, String[] filterColumns, ActivityContextMap context);

	/**
	 * Paging arguments here come as firstResult, then maxResults.
	 */
	List<Map<String, Object>> getRecordsReturnedByQueryAsList(String alias, String query, Object[] args, int firstResult,
			int maxResults);
	Page<Record> getRecordsFromTableWithConstraints(String alias, String table, Condition condition, ComponentQueryData cqd);
	
	List<Alias> getDataBaseAlias();

}

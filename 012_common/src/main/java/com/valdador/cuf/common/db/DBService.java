/*
 * Declares the database operations the rest of the program relies on. These cover reading rows or
 * counts through a query config, running updates and upserting row maps into a table. They also
 * page a table under conditions and report aliases and database type. DBServiceImpl implements
 * each of them against connections looked up by database name.
 */
package com.valdador.cuf.common.db;

import com.valdador.cuf.common.db.utils.MainDBInfo;
import com.valdador.dbexplorer.alias.Alias;
import com.valdador.dbexplorer.database.DatabaseType;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Page;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.component.ComponentQueryData;

import java.util.List;
import java.util.Map;

public interface DBService {

	/**
	 * Rows whose keyColumns values match an existing record are updated and the rest inserted;
	 * with no key columns every row is inserted.
	 */
	void synchronizeData(String dbName, String dbSchema, String tableName, List<Map<String, Object>> data, String[] keyColumns);
	
	List<Map<String, Object>> getDataFromQuery(DBQueryConfig dbQueryCfg);

	CountedResult<Map<String, Object>> getDataFromQueryAsCountedResult(DBQueryConfig dbQueryCfg);
	
	void executeQuery(DBQueryConfig dbQueryCfg);

	List<Alias> getDataBaseAliases();

	Long getCount(DBQueryConfig dbQueryCfg);

	List<Map<String, Object>> mergeQueriesAndReturnValues(List<DBQueryConfig> queries);

	Page<Record> getRecordsFromTableWithConstraints(String dbName,
			String tableName, Condition preliminaryConditions, ComponentQueryData query);

	boolean isDbType(String dbName, DatabaseType type);
	
	/**
	 * Returns query, which is saved under key with specific name.
	 * 
	 * @param dbQueryCfg
	 * @return String with query
	 */
	String getQuery(DBQueryConfig dbQueryCfg);
	
	MainDBInfo.DBType getDBType(String dbName);

}

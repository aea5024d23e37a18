package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.dbexplorer.database.Record;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Service for handling database data synchronization.
 * 
 * </p>
 */
public interface DBSynchronizingService {
	
	/**
	 * Method takes list of records (each record must have the same attributes and 
	 * be stored as instance of hashmap with String as keys and Object as values) 
	 * and synchronize it with specified table in database
	 * 
	 * @param dbName name of defined database connection
	 * @param tableToUpdate table which should be updated
	 * @param records list of records which should update main table with specified name  
	 * @param keyColumns array of key columns, which identify row in tableToUpdate
	 */
	@SuppressWarnings("rawtypes")
	void synchronizeData(String dbName, String tableToUpdate, List<Map<String, Object>> records, String[] keyColumns);

	/**
	 * Method takes list of values in multidimensional array and synchronizes data into specified table in database
	 * according to local variable values
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 * @param variables variables by which data should by filtered or sorted (can be null)
	 * @param vals values which need to be synchronized (may have different size via appropriate conversion)
	 * @param keyColumns array of row keys which identify row in given table (if null - first found row by query will be edited)
	 */
	@SuppressWarnings("rawtypes")
	void synchronizeProcessData(String dbName, String tableName, Variable[] variables, String[] vals, String[] keyColumns);
	
	/**
	 * Method returns all records from specified table which fits criteria defined by query and user variables with specified types
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 * @param query SQL statement which should be evaluated
	 * @param variables list of parameters filling '?' in query statement
	 */
	@SuppressWarnings("rawtypes")
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query,
			Variable[] variables);

	/**
	 * Method returns all records from specified table which fits criteria defined by query and logic parameters with specified types
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 * @param query SQL statement which should be evaluated
	 * @param params list of parameters filling '?' in query statement
	 */
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query,
			String[] params);
	
	/**
	 * Method returns const object defined as returned field in given query. It does not check if this query returns boolean, string, integer or else.
	 * 
	 * @param dbName name of defined database connection
	 * @param query SQL statement which should be evaluated
	 * @param vals logic parameters filling '?' in query statement
	 */
	@SuppressWarnings("rawtypes")
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String query,
			Object[] vals);
	
	/**
	 * Method executes given query without returning values (usefull for executing INSERT, DELETE or UPDATE statements or using transaction)
	 * 
	 * @param dbName name of defined database connection
	 * @param query SQL statement which should be evaluated
	 * @param vals logic parameters filling '?' in query statement
	 */
	@SuppressWarnings("rawtypes")
	void executeQuery(String dbName, String query,
			Object[] vals);

	/**
	 * Method return all records in designated table
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 */
	@SuppressWarnings("rawtypes")
	List<Record> getAllRecordsFromChosenTable(String dbName, String tableName);
	
	/**
	 * This method works similar to getRecordsReturnedByQuery but returns hashmap with LinkedList containing values from returning result of query. Then these values are cast to its type.
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 * @param query SQL statement which should be evaluated
	 * @param conditionVals logic parameters filling '?' in query statement (for filtering)
	 * @param columnNames all column names which should be returned from query result (do not need to be defined but if not then unpredictable result may occur)
	 * @param columnTypes types of each defined column name (cannot be empty or null - if no defined then object stored)
	 */
	@SuppressWarnings("rawtypes")
	ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query,
			Object[] conditionVals, String[] columnNames, String[] columnTypes);

	/**
	 * Returns all records from database and but only key column and order index which is in brackets. VALUE IN BRACKETS HAS TO BE SONIC!
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table with defined proform data
	 * @return List of records from given table
	 */
	@SuppressWarnings("rawtypes")
	List<Record> getProformData(String dbName, String tableName);
	
	/**
	 * Queries table with providing parameters and returns the first found column field value.
	 * 
	 * @param dbName name of defined database connection
	 * @param tableName table which should be updated
	 * @param valueColumn column from witch the result is returned
	 * @param conditionVals logic parameters filling '?' in query statement (for filtering)
	 * @param keyColumn key column which identifies one row (if no defined then sequence table index is returned)
	 * @param orderColumn column which should be used to order rows (ASC or DESC keyword should be added)
	 * @return Value from given column from first result defined by conditionVals and orders by orderColumn (if no result then null is returned)
	 */
	@SuppressWarnings("rawtypes")
	Object[] getColumnFromTable(String dbName, String tableName, String valueColumn, Object[] conditionVals, String keyColumn, String orderColumn);

	/**
	 * This method takes defined PostgreSql function name from database and return the keys and values from resultset returned by it. 
	 * There should be no NULL values as keys from resultset because it is unpredictable what happen then.
	 * If some values is empty then ", NULL as value" should be used to not make result unpredictable (however it should be sliced afterwards)
	 * 
	 * @param dbName name of defined database connection
	 * @param queryName name of PostgreSQL stored procedure returning setof(text)
	 * @param conditionVals logic parameters filling '?' in query statement (for filtering)

	 */
	@SuppressWarnings("rawtypes")
	ListMultimap<String, Object> getRecordsReturnedByQueryName(String dbName, String queryName, Object[] conditionVals);
}

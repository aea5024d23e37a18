/*
 * Writes rows into named databases and runs stored or caller-supplied SQL against them, returning
 * results as multimaps, record lists or typed column arrays. Each public method resolves a
 * Database through databaseExplorer and does its work inside one withinSession unit. Native SQL is
 * built on that session's Hibernate session with ALIAS_TO_ENTITY_MAP, so each result row comes
 * back as an alias-to-value map. Depending on the method, stored SQL text is looked up by key from
 * a caller-named table, pm_cust_dbquery, pm_dbqueries or DBQueryService. Parameters are bound
 * positionally from index 0. Some methods bind raw values; others first parse typed strings such
 * as "'abc' string", "5 integer" or "@var" and convert them.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.application.utils.VariablesConverter;
import com.valdador.cuf.common.db.tables.DBQuery;
import com.valdador.cuf.common.db.tables.DBQueryService;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.dbexplorer.DatabaseExplorer;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.DatabaseSession;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.SessionUnit;
import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Conditions;
import com.valdador.dbexplorer.database.query.Order;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Keeps no per-call data in fields; every method holds its working state in locals and in the
 * anonymous SessionUnit it passes to withinSession.
 */
@Service("dbSynchronizingService")
public class DBSynchronizingServiceImpl implements DBSynchronizingService { 

	Logger log = LoggerFactory.getLogger(DBSynchronizingServiceImpl.class);

	/**
	 * Resolves the Database named by the dbName that every public method receives.
	 */
	@Autowired
	DatabaseExplorer databaseExplorer;
	/**
	 * Runs the lookups in getQuery and the first lookup in the three-argument getQueryFromDB.
	 * These go through SQLBuilder rather than through the DatabaseSession handed to the work unit.
	 */
	@Autowired
	private SQLFinder sqlFinder;

	/**
	 * Last source tried by the three-argument getQueryFromDB, reached through
	 * getQueryFromDBQueries.
	 */
	@Autowired
	private DBQueryService dbQueryService;

	/**
	 * Synchronize data in database table.
	 * 
	 * @param dbName
	 *            - database name like "pmdb"
	 * @param tableName
	 *            - database table name for synchronization
	 * @param data
	 *            - data to synchronize list of maps: [column name, value]
	 * @param keyColumns
	 *            - columns which are found in data list and define keys in
	 *            database
	 * @see VariablesConverter#convertVariablesToMapList(Variable[], String[])
	 */
	@Override
	public void synchronizeData(String dbName, final String tableName,
			final List<Map<String, Object>> data, final String[] keyColumns) {
		Database database = databaseExplorer.get(dbName);

		// The whole loop runs in one session unit, so every row of data is handled with the same
		// DatabaseSession.
		database.withinSession(new SessionUnit<Void>() {
			@Override
			public Void doWork(DatabaseSession session) throws Exception {
				for (Map<String, Object> row : data) {
					// The row's values for the key columns form the lookup condition, so each row
					// should carry an entry for every key column.
					Condition conditions = generateConditions(keyColumns, row);

					Record record = session.select().from(tableName)
							.where(conditions).uniqueRecord();
					// No match means insert: a new record gets every entry of the row, key columns
					// included. Otherwise the row's entries overwrite the found record. Example:
					// keys {column1} and row {column1=7, column2=x} update column2 of the record
					// whose column1 is 7, or insert (7, x).
					if (record == null) {
						record = session.createRecord(tableName);
						setRecordData(record, row);
						session.insert(record);
					} else {
						setRecordData(record, row);
						session.update(record);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Synchronize process data in database table.
	 * 
	 * @param dbName
	 *            - database name like "pmdb"
	 * @param tableName
	 *            - database table name for synchronization
	 * @param variables
	 *            - Fluent process variables to synchronize to database
	 * @param colIds
	 *            - identities of columns in database in the same order as
	 *            variables
	 * @param keyColumns
	 *            - columns which are found in <code>colIds</code> and define
	 *            keys in database
	 * @see VariablesConverter#convertVariablesToMapList(Variable[], String[])
	 *      <p><br>
	 * 
	 *      Sample use: <blockquote> <pre>
	 * 
	 * 
	 * <code>DBSynchronizingService<code> dbSynchronizingService = ...
	 * <p><code>Variable</code> variables[] = new <code>Variable</code>[] {"aaa", "bbb", "ccc", "ddd"};
	 * <p><code>String</code> colIds[] = { "column1", "column2", "column3", "column4" };
	 * <p><code>String</code> keys[] = { "column1", "column2" };
	 * 
	 * dbSynchronizingService.synchronizeProcessData("timesheet", "grades", variables, colIds, keys);
	 * 
	 *      </pre></blockquote>
	 */
	@Override
	public void synchronizeProcessData(String dbName, String tableName,
			Variable[] variables, String[] colIds, String[] keyColumns) {
		// Converts the parallel arrays into one map per row keyed by colIds, then delegates.
		// keyColumns must name entries of colIds so generateConditions finds their values.
		List<Map<String, Object>> saveData = VariablesConverter
				.convertVariablesToMapList(variables, colIds);
		synchronizeData(dbName, tableName, saveData, keyColumns);
	}

	/**
	 * Copies every map entry onto the record as column=value. Columns absent from the map are not
	 * touched, so an update keeps their stored values.
	 */
	private void setRecordData(Record record, Map<String, Object> row) {
		for (String key : row.keySet()) {
			Object value = row.get(key);
			record.set(key, value);
		}
	}

	/**
	 * Builds one equality per key column, reading the value from the row under the same name, and
	 * joins them with AND. A key missing from the row yields an equality against null.
	 */
	private Condition generateConditions(String[] keyColumns,
			Map<String, Object> row) {
		Condition[] conditions = new Condition[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			conditions[i] = Conditions.eq(keyColumns[i],
					row.get(keyColumns[i]));
		}
		return Conditions.and(conditions);
	}

	/**
	 * Reads the SQL text by queryKey from pm_cust_dbquery, then binds each Variable's value
	 * positionally: queryParams[0] fills the first placeholder, and so on. The array must not be
	 * null.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName,
			final String queryKey, final Variable[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromDB(session, queryKey);
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(
						query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i].getValue());
				}
				// The list of alias-to-value row maps is handed to DataConverter to build the
				// returned multimap.
				ListMultimap<String, Object> data = DataConverter
						.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}

	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, final String[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				ListMultimap<String, Object> data = DataConverter
						.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}
	
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, String query, final Object[] queryParams, final String[] columns, final String[] columnsTypes) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i=0; i<columns.length; i++) {
					addScalar(sql, columns[i], columnsTypes[i]);
				}
				// A null or empty queryParams skips binding, so a query without placeholders may
				// pass null here, unlike in the other overloads.
				if(queryParams!=null && queryParams.length>0){
					for (int i = 0; i < queryParams.length; i++) {
						sql.setParameter(i, queryParams[i]);
					}
				}
				ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsReturnedByQueryNEW(String dbName,
			final String queryKey, final String queryTable, final String[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		
		List<Map<String, Object>> returnedData = database.withinSession(new SessionUnit<List<Map<String, Object>>>() {
					@Override
					public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDB(session, queryKey, queryTable);
						
						// firstResult 0 and maxResults -1 make formQuery hand setMaxResults the
						// value 0. The null textInput leaves the SQL text unchanged.
						Query sql = formQuery(session, query, 0, -1, null);	

						if(queryParams != null){
							for (int i = 0; i < queryParams.length; i++) {
								// Null entries are skipped, so their positions receive no binding
								// while later entries keep their own indexes.
								if(queryParams[i] != null){
									setTypedParameter(sql, i, queryParams[i]);
								}
							}
						}
						
						List<Map<String, Object>> data = sql.list();
						log.debug("Data returned from DB: {}", data);
						return data;
					}
		});
		
		return returnedData;
	}
	
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName,
			final String queryKey, final String queryTable, final String[] queryParams, final ActivityContextMap activityContext) {
		Database database = databaseExplorer.get(dbName);
		
		ListMultimap<String, Object> returnedData = database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDB(session, queryKey, queryTable);
						
						Query sql = formQuery(session, query, 0, -1, null);
	
						for (int i = 0; i < queryParams.length; i++) {
							setTypedParameter(sql, i, queryParams[i], activityContext);
						}
						
						ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
						log.debug("Data returned from DB: {}", data);
						return data;
					}
		});
		
		return returnedData;
	}
	
	/**
	 * Tries the sources in order. When table has text, it first queries that table's query_name
	 * column through sqlFinder, then repeats the lookup through the session; the Assert there
	 * fails if no record exists. If table is blank, or both lookups give blank text, the query is
	 * taken from DBQueryService by name. Example: a null table goes straight to
	 * getQueryFromDBQueries.
	 */
	private String getQueryFromDB(DatabaseSession session, String queryKey, String table){
		String query="";
		
		if (StringUtils.hasText(table)) {
			SQLBuilder builder = new SQLBuilder();
			// The table name is joined into the SQL text, while the key is bound as the :key
			// parameter. The table needs query_name and query columns.
			builder.setQuery("select query from "+ table + " where query_name=:key");
			builder.setParameter("key", queryKey);
			builder.addScalar("query", StandardBasicTypes.STRING);
			List<Map<String, Object>> records = sqlFinder.find(builder);
			// When several rows share the key, only the first one returned is used.
			if (records!=null && records.size() > 0) {
				query = (String) records.get(0).get("query");
			}
			if (!StringUtils.hasText(query)) {
				Record record = session.select().from(table)
						.where(Conditions.eq("query_name", queryKey)).uniqueRecord();
				Assert.notNull(record, "Nie znaleziono zapytania o query_name: "+queryKey+" w tabeli "+table);
				query = (String) record.getData().get("query");
			}
		}
		
		if(!StringUtils.hasText(query)) {
			query = getQueryFromDBQueries(queryKey);
		}
				
		// query can be null here only when DBQueryService returned a DBQuery whose query is null.
		// The other branches leave text behind or throw earlier.
		Assert.notNull(query, "Could not find query under specified key.");

		return query;
	}
	
	/**
	 * Throws NoResultException when the service finds nothing under the name, so callers never
	 * receive a null DBQuery.
	 */
	private String getQueryFromDBQueries(String queryName) throws NoResultException
	{
		DBQuery dbQuery =  dbQueryService.getQueryByName(queryName);
		
		if(dbQuery == null)
			throw new NoResultException("Nie znaleziono zapytania o podanym queryName");
		
		return dbQuery.getQuery();
	}
	
	/**
	 * When textInput has text, every occurrence of DCKEY in the SQL is replaced by it. maxResults
	 * is raised by one before it is applied, so 10 becomes 11 and -1 becomes 0.
	 */
	private Query formQuery(DatabaseSession session, String query, int firstResult, int maxResults, String textInput){

		if(StringUtils.hasText(textInput)){
			query = query.replaceAll("DCKEY", textInput);
		}

		log.debug("Query to be executed: {}", query);

		Query sql = session.hibernateSession().createSQLQuery(query);
		sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		sql.setFirstResult(firstResult);
		sql.setMaxResults(maxResults + 1);
		
		return sql;
		
	}
	
	/**
	 * Binds one parameter at position i. An entry containing @ is a process variable whose id is
	 * the text after its first character, and its value comes from activityContext. Any other
	 * entry must split into exactly a value and a type. Example: "'New York' string" binds the
	 * String New York.
	 */
	private void setTypedParameter(Query sql, int i, String typedParam, ActivityContextMap activityContext){
		String[] parts = convertTypedParameter(typedParam);
		String valueOrVariableId = parts[0];
		if (valueOrVariableId.contains("@")) {
			sql.setParameter(i, activityContext.getVariable(valueOrVariableId.substring(1))
					.getValue());
		} else {
			Assert.isTrue(parts.length==2, "Malformed typed parameter: "+typedParam);
			String type = parts[1];
			sql.setParameter(i, getTypedValue(valueOrVariableId, type));
		}
	}
	
	/**
	 * If the text holds at least two apostrophes, the value is everything between the first and
	 * the last, with all apostrophes removed, and the type is the trimmed rest after the last.
	 * Double quotes are tried the same way next. Otherwise the text is split on single spaces: "5
	 * integer" gives [5, integer], while an unquoted "New York string" gives three parts, which
	 * the callers reject.
	 */
	private String[] convertTypedParameter(String typedParam){
		String apostropheMarks = "'";
		String quotationMarks = "\"";

		String[] parts;
		if (typedParam.indexOf(apostropheMarks) >= 0 && typedParam.lastIndexOf(apostropheMarks) > typedParam.indexOf(apostropheMarks)) {
			parts = new String[2];
			parts[0]= typedParam.substring(typedParam.indexOf(apostropheMarks), typedParam.lastIndexOf(apostropheMarks)+1).replaceAll(apostropheMarks, "");
			parts[1]= typedParam.substring(typedParam.lastIndexOf(apostropheMarks)+1).trim();
		} else if (typedParam.indexOf(quotationMarks) >= 0 && typedParam.lastIndexOf(quotationMarks) > typedParam.indexOf(quotationMarks)) {
			parts = new String[2];
			parts[0]= typedParam.substring(typedParam.indexOf(quotationMarks), typedParam.lastIndexOf(quotationMarks)+1).replaceAll(quotationMarks, "");
			parts[1]= typedParam.substring(typedParam.lastIndexOf(quotationMarks)+1).trim();
		} else {
			parts = typedParam.split(" ");
		}
		return parts;
	}
	
	/**
	 * Matches the type name case-insensitively: string stays a String, integer becomes an Integer
	 * and float becomes a Double. Unparsable numbers throw NumberFormatException, and any other
	 * type name throws IllegalArgumentException.
	 */
	private Object getTypedValue(String inputValue, String type){
		Object value = null;
		if(type.equalsIgnoreCase("string")){
			value = inputValue;
		} else if(type.equalsIgnoreCase("integer")){
			value = Integer.parseInt(inputValue);
		} else if(type.equalsIgnoreCase("float")){
			value = Double.parseDouble(inputValue);
		} else{
			throw new IllegalArgumentException(new StringBuffer("Type: ").append(type).append(" is not supported!").toString());				
		}
		return value;
	}
	

	protected void setTypedParameter(Query sql, int i, String typedParam){
		String[] parts = convertTypedParameter(typedParam);
		String valueOrVariableId = parts[0];
		Assert.isTrue(parts.length==2, new StringBuilder("Malformed typed parameter: ").append(typedParam).toString());
		String type = parts[1];
		sql.setParameter(i, getTypedValue(valueOrVariableId,type));
	}
	
	/**
	 * Reads the SQL from the query column of the pm_cust_dbquery record whose queryName equals the
	 * key. The Assert covers a found record whose query column is null.
	 */
	private String getQueryFromDB(DatabaseSession session, String queryKey) {
		Record record = session.select().from("pm_cust_dbquery")
				.where(Conditions.eq("queryName", queryKey)).uniqueRecord();
		String query = (String) record.getData().get("query");
		Assert.notNull(query, "Could not find query under specified key.");

		return query;
	}
	
	/**
	 * Declares the Hibernate type of one result column from a case-sensitive type name. integer is
	 * read as LONG, and both date and datetime as DATE. Unknown and any unlisted name throw, and
	 * the exception leaves doWork.
	 */
	private void addScalar(SQLQuery sql, String columnName, String columnType) throws Exception {
		if(columnType.equals("string")) {
			sql.addScalar(columnName, StandardBasicTypes.STRING);
		} else if(columnType.equals("float")) {
			sql.addScalar(columnName, StandardBasicTypes.DOUBLE);
		} else if(columnType.equals("integer")) {
			sql.addScalar(columnName, StandardBasicTypes.LONG);
		} else if(columnType.equals("date")) {
			sql.addScalar(columnName, StandardBasicTypes.DATE);
		} else if(columnType.equals("datetime")) {
			sql.addScalar(columnName, StandardBasicTypes.DATE);
		} else if(columnType.equals("time")) {
			sql.addScalar(columnName, StandardBasicTypes.TIME);
		} else if(columnType.equals("boolean")) {
			sql.addScalar(columnName, StandardBasicTypes.BOOLEAN);
		} else if(columnType.equals("binary")) {
			sql.addScalar(columnName, StandardBasicTypes.BINARY);
		} else if(columnType.equals("Unknown")){
			throw new Exception("Unknown type in database table");
		} else {
			throw new Exception("Wrong types parameters");
		}
	}
	
	@Override
	public List<Record> getAllRecordsFromChosenTable(String dbName, String tableName) {
		Database database = databaseExplorer.get(dbName);
		List<Record> returnData = database.withinSession(new SessionUnit<List<Record>>() {
			@Override
			public List<Record> doWork(DatabaseSession session) throws Exception {
				Order order = new Order("wartosc_faktury");
				List<Record> records = session.select().from(tableName).addOrder(order).list();
				return records;
			}
		});
		return returnData;
	}
	
	@Override
	public List<Record> getProformData(String dbName, final String contractorERPNo	) {
		Database database = databaseExplorer.get(dbName);
		List<Record> returnedData = database.withinSession(new SessionUnit<List<Record>>() {
			@Override
			public List<Record> doWork(DatabaseSession session) throws Exception {
				
				
				Condition condition = Conditions.eq("nr_erp", contractorERPNo);
				List<Record> data = session.select().from("pm_cust_proformy").where(condition).list();
				
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}

	@Override
	public Object[] getColumnFromTable(String dbName, String tableName, String query, Object[] queryParams, String column, String columnType) {
		String[] columns = {column};
		String[] columnsTypes = {columnType};
		ListMultimap<String, Object> data = getRecordsReturnedByQuery(dbName, tableName, query, queryParams, columns, columnsTypes);
		return convertColumnToArray(data.get(column), columnType);
	}
	
	/**
	 * Builds an array whose element type follows columnType: String, Double and Integer through
	 * toArray, LocalDate for date and datetime, and Boolean for boolean.
	 */
	private Object[] convertColumnToArray(List<Object> list, String columnType){
		Object[] data = null;
		if(columnType.equals("string")){
			data = ((List<String>)(List)list).toArray(new String[((List<String>)(List)list).size()]);
		} else if(columnType.equals("float")){
			data = ((List<Double>)(List)list).toArray(new Double[((List<Double>)(List)list).size()]);
		} else if(columnType.equals("integer")){
			data = ((List<Integer>)(List)list).toArray(new Integer[((List<Integer>)(List)list).size()]);
		} else if(columnType.equals("date")) {
			data = new LocalDate[list.size()];
			for(int i=0; i<list.size(); i++){
				// Joda's LocalDate constructor keeps only the date part of each value, taken in
				// the default time zone.
				LocalDate date = new LocalDate(list.get(i));
				((LocalDate[])data)[i] = date;
			}
		} else if(columnType.equals("datetime")) {
			data = new LocalDate[list.size()];
			for(int i=0; i<list.size(); i++){
				LocalDate date = new LocalDate(list.get(i));
				((LocalDate[])data)[i] = date;
			}
		} else if(columnType.equals("time")) {
		} else if(columnType.equals("boolean")) {
			data = new Boolean[list.size()];
			for(int i=0; i<list.size(); i++){
				Boolean date = (Boolean) (Object)list.get(i);
				((Boolean[])data)[i] = date;
			}
		} else if(columnType.equals("binary")) {
		}

		return data;
	}
	
	@Override
	public void executeQuery(String dbName, final String queryKey, final Object[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				String query = getQuery(queryKey);
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(
						query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				sql.executeUpdate();
				return null;
			}
		});
	}
	
	/**
	 * Looks the SQL up in the name column of pm_dbqueries through sqlFinder. It returns the first
	 * match's query, or null when no row has that name.
	 */
	private String getQuery(String queryName) {
		String query=null;
		SQLBuilder builder = new SQLBuilder();
		log.debug("Parametr queryName to: "+queryName);
		builder.setQuery("select query from pm_dbqueries where name=:key");
		builder.setParameter("key", queryName);
		builder.addScalar("query", StandardBasicTypes.STRING);
		List<Map<String, Object>> records = sqlFinder.find(builder);
		log.debug("Sprawdzam czy znaleziono zapytanie");
		if (records!=null && records.size() > 0) {
			log.debug("Znaleziono zapytanie");
			query = (String) records.get(0).get("query");
		}
		return query;
	}
	
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, final String queryKey, final Object[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				String query = getQuery(queryKey);
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				ListMultimap<String, Object> data = DataConverter
						.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}
	
}

/*
 * Runs database operations against named connections from the database explorer, each inside a
 * session unit on the chosen database. Query text comes from a config in a fixed order: explicit
 * SQL, then a lookup table in the system database, then the same table in the target database,
 * then the stored-query service. That text can then be wrapped with filters, paged and bound
 * positionally. Counts wrap the same resolved text in a count query, merges repeat the first
 * config's FROM part with UNION ALL, and synchronization upserts row maps by key columns.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.cuf.common.db.filters.QueryFilter;
import com.valdador.cuf.common.db.tables.DBQuery;
import com.valdador.cuf.common.db.tables.DBQueryService;
import com.valdador.cuf.common.db.utils.MainDBInfo;
import com.valdador.dbexplorer.DatabaseExplorer;
import com.valdador.dbexplorer.alias.Alias;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.DatabaseSession;
import com.valdador.dbexplorer.database.DatabaseType;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.SessionUnit;
import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Conditions;
import com.valdador.dbexplorer.database.query.Order;
import com.valdador.dbexplorer.database.query.Page;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.component.ComponentQueryData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.NoResultException;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service("dbService")
public class DBServiceImpl implements DBService {

	private static final Logger log = LoggerFactory.getLogger(DBServiceImpl.class);

	@Autowired
	DatabaseExplorer databaseExplorer;
	
	@Autowired
	private SQLFinder sqlFinder;
	
	@Autowired
	private DBQueryService dbQueryService;
	
	@Override
	public List<Alias> getDataBaseAliases() {
		return databaseExplorer.getAliasService().getAliases();
	}

	@Override
	public void synchronizeData(final String dbName, final String dbSchema, final String tableName, final List<Map<String, Object>> data, final String[] keyColumns) {

		Database database = 
				databaseExplorer.get(dbName);
		
		database.withinSession(new SessionUnit<Void>() {
			@Override
			public Void doWork(DatabaseSession session) throws Exception {
				
				// ArrayUtils.isEmpty is true for both null and a zero-length array, so either case
				// skips the lookup and inserts every row as new.
				if(ArrayUtils.isEmpty(keyColumns)) {
					for(Map<String, Object> row : data) {
						insertRecord(dbSchema, session, tableName, row);
					}
				} else {	
					for(Map<String, Object> row : data) {
						// No single record matching all key columns means insert; a match is
						// overwritten with every entry of the row.
						Record record = getRecord(keyColumns, row, dbSchema, session, tableName);
						if(record == null) {
							insertRecord(dbSchema, session, tableName, row);
						} else {
							updateRecord(record, row, session);
						}
					}
				}
				return null;
			}
		});
	}
	
	@Override
	public List<Map<String, Object>> getDataFromQuery(final DBQueryConfig dbQueryCfg) {
		Database database = 
				databaseExplorer.get(dbQueryCfg.getDbName());

		List<Map<String, Object>> returnedData = database.withinSession(new SessionUnit<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
				
				String query = getQueryFromDB(session, dbQueryCfg);

				// Filters are applied before paging, so first and max in formQuery count only rows
				// that passed the filters.
				if(!dbQueryCfg.getFilters().isEmpty()){
					query = addFiltersToQuery(query, dbQueryCfg.getFilters());
				}
				
				SQLQuery sql = formQuery(session, dbQueryCfg, query);
				
				List<Map<String, Object>> data = sql.list();
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		
		return returnedData;
	}

	@Override
	public CountedResult<Map<String, Object>> getDataFromQueryAsCountedResult(final DBQueryConfig dbQueryCfg) {
		// The two calls open separate sessions. The count ignores first and max, so total is the
		// full filtered row count while result holds only the requested page.
		List<Map<String, Object>> result = getDataFromQuery(dbQueryCfg);
		Long total = getCount(dbQueryCfg);
			
		return new CountedResult<Map<String, Object>>(total, result);
	}
	
	@Override
	public void executeQuery(final DBQueryConfig dbQueryCfg) {
		Database database = 
				databaseExplorer.get(dbQueryCfg.getDbName());
		
		database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				
				// Unlike the read paths, this looks the statement up only by key in the
				// stored-query service, ignoring any explicit query text or query table in the
				// config.
				String query = getQueryFromDBQueries(dbQueryCfg.getQueryKey());
				
				log.debug("Query returned from DB: {}", query);
			
				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				
				// The null check sits in the loop condition, so a missing parameter array binds
				// nothing; otherwise parameters bind positionally from index 0.
				for(int i = 0; dbQueryCfg.getQueryParams() != null && i < dbQueryCfg.getQueryParams().length; i++ ) {
					sql.setParameter(i, dbQueryCfg.getQueryParams()[i]);
				}
				
				sql.executeUpdate();
				return null;
			}
		});
		
	}
	
	@Override
	public Long getCount(final DBQueryConfig dbQueryCfg){ 
		Database database = 
				databaseExplorer.get(dbQueryCfg.getDbName());
				
		Long returnedData = database.withinSession(new SessionUnit<Long>() {
			@Override
			public Long doWork(DatabaseSession session) throws Exception {
				
				
				// getQuery opens its own session on the same database and uses the same resolution
				// order as getDataFromQuery, so both count and page run over the same text.
				String query = getQuery(dbQueryCfg);

				if(!dbQueryCfg.getFilters().isEmpty()){
				query = addFiltersToQuery(query, dbQueryCfg.getFilters());
				}
				
				// With query "select id from t" and filter "id > 5" this becomes "select count(*)
				// as cnt from (SELECT * FROM ( select id from t ) filteredData WHERE id > 5) data
				// ".
				String countQuery = "select count(*) as cnt from (" + query + ") data ";
				
				log.debug("Query returned from DB: {}", countQuery);
				
				SQLQuery sql = session.hibernateSession().createSQLQuery(countQuery);
				
				long questionMarkCount = StringUtils.countOccurrencesOf(sql.getQueryString(), "?");
				if( dbQueryCfg.getQueryParams() != null && questionMarkCount > 0 ) {
					for(int i = 0; i < dbQueryCfg.getQueryParams().length; i++ ) {
						sql.setParameter(i, dbQueryCfg.getQueryParams()[i]);
					}
				}
				
				// Declaring cnt as LONG makes uniqueResult return a Long, which the cast relies
				// on.
				sql.addScalar("cnt", StandardBasicTypes.LONG);
				Long count = (Long) sql.uniqueResult();
				
				log.debug("Data returned from DB: {}", count);
				return count;
			}
		});

		return returnedData;
	}
	

	@Override
	public Page<Record> getRecordsFromTableWithConstraints(final String dbName, final String tableName, 
			final Condition preliminaryConditions, final ComponentQueryData queryData) {
		Database database = 
		databaseExplorer.get(dbName);
		Page<Record> returnedData = database.withinSession(new SessionUnit<Page<Record>>() {
			@Override
			public Page<Record> doWork(DatabaseSession session) throws Exception {
				Pagination dcPagination = queryData.getPagination();
				Order order = getOrder(dcPagination);
				
				// Offsets map to 1-based page numbers by integer division: start 40 with limit 20
				// gives page 40 / 20 + 1 = 3, and start 45 also gives page 3. A limit of 0 throws
				// ArithmeticException.
				com.valdador.dbexplorer.database.query.Pagination pagination = new com.valdador.dbexplorer.database.query.Pagination(dcPagination.getStart() / dcPagination.getLimit() + 1, dcPagination.getLimit(), order);
				Page<Record> records = null;
				Condition finalConditions = applyInputFilter(session, tableName, preliminaryConditions, queryData.getQuery());

				// Null means neither search input nor preliminary conditions were given, so the
				// whole table is paged without a WHERE clause.
				if(finalConditions != null){
					records = session.select().from(tableName)
							.where(finalConditions)
							.page(pagination);
				} else {
					records = session.select().from(tableName)
							.page(pagination);
				}

				return records;
			}
		});
		return returnedData;
	}
	
	@Override
	public String getQuery(final DBQueryConfig dbQueryCfg) {
		Database database =
				databaseExplorer.get(dbQueryCfg.getDbName());
		return database.withinSession(new SessionUnit<String>() {
			
			@Override
			public String doWork(DatabaseSession session) throws Exception {
				return getQueryFromDB(session, dbQueryCfg);
			}
		});
	}
	
	@Override
	public boolean isDbType(String dbName, DatabaseType type) {
		Database database = databaseExplorer.get(dbName);
		return database.handles(type);
	}
	
	@Override
	public MainDBInfo.DBType getDBType(String dbName){
		Database database = databaseExplorer.get(dbName);
		// Types are tested in this order and the first one handled wins; any other kind raises
		// IllegalArgumentException.
		if(database.handles(DatabaseType.ORACLE)){
			return MainDBInfo.DBType.ORACLE;
		} else if(database.handles(DatabaseType.POSTGRES)){
			return MainDBInfo.DBType.POSTGRESQL;
		} else if(database.handles(DatabaseType.SQLSERVER)){
			return MainDBInfo.DBType.MSSQL;
		} else {
			throw new IllegalArgumentException("Unknown database!");
		}
	}

	@Override
	public List<Map<String, Object>> mergeQueriesAndReturnValues(final List<DBQueryConfig> queries){
		// The first config supplies both the database and the query text; the other configs only
		// add parameters. An empty list throws IndexOutOfBoundsException here.
		Database database = databaseExplorer.get(queries.get(0).getDbName());
		List<Map<String,Object>> returnedData = database.withinSession(new SessionUnit<List<Map<String,Object>>>() {
			@Override
			public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromDB(session, queries.get(0));
				
				Query sql = mergeQueries(session, queries, query);
				
				List<Map<String, Object>> data = sql.list();
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
		return returnedData;
	}
	
	/**
	 * Wraps the query as a derived table and ANDs the raw filter fragments: "select a from t" with
	 * filters "x=1" and "y=2" yields "SELECT * FROM ( select a from t ) filteredData WHERE x=1 AND
	 * y=2". Callers invoke it only with a non-empty list.
	 */
	private String addFiltersToQuery(String query, List<QueryFilter> filters) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ( ");
		sb.append(query);
		sb.append(" ) filteredData WHERE ");
		for (int i = 0; i < filters.size(); i++) {
            sb.append(filters.get(i).getFilter());
            
            if (i != filters.size() - 1) {
                sb.append(" AND ");
            }
        }
		return sb.toString();
	}
	
	private Record getRecord(String[] keyColumns, Map<String, Object> row, String dbSchema, DatabaseSession session, String tableName) {
		Condition conditions = generateConditions(keyColumns, row);
		
		// A null or blank schema means the table name is used unqualified.
		return StringUtils.hasText(dbSchema) ? 
				session.select().from(dbSchema, tableName).where(conditions).uniqueRecord() : 
					session.select().from(tableName).where(conditions).uniqueRecord();
	}

	private boolean updateRecord(Record record, Map<String, Object> row, DatabaseSession session) {
		setRecordData(record, row);
		return session.update(record);
	}

	private boolean insertRecord(String dbSchema, DatabaseSession session,
			String tableName, Map<String, Object> row) {
		Record record = StringUtils.hasText(dbSchema) ?
				session.createRecord(dbSchema, tableName) :
					session.createRecord(tableName);
		setRecordData(record, row);
		session.insert(record);
		return true;
	}
	
	private String getQueryFromDBQueries(String queryName) throws NoResultException {

		DBQuery dbQuery = dbQueryService.getQueryByName(queryName);
		
		if (dbQuery == null) {
			throw new NoResultException("Nie znaleziono zapytania o podanym queryName");
		}
			
		return dbQuery.getQuery();
		
	}
	
	/**
	 * Each source is tried only when the one before it gave blank text. The config's explicit
	 * query is used as it stands when non-null. When a query table is named, the "query" column is
	 * read first from the system database and then from the target database. The last source is
	 * the stored-query service by key.
	 */
	private String getQueryFromDB(DatabaseSession session, DBQueryConfig dbQueryCfg) {
		if(dbQueryCfg.getQuery() != null){
			return dbQueryCfg.getQuery();
		} else {
			String queryKey = dbQueryCfg.getQueryKey();
			String table = dbQueryCfg.getQueryTable();
			String query ="";
			if (StringUtils.hasText(table)) {
				try {
					List<Map<String, Object>> records = this.getRecordsFromMainDB(table, queryKey);
					if((records != null) && (records.size()>0)) {
						query = (String) records.get(0).get("query");
					}
				} catch (Exception e) {
					log.debug("Error while getting data from table: " + table + " in system DB.");
					log.debug(e.getMessage());
				}
				if (!StringUtils.hasText(query)) {
					// Unlike the system-database step, a missing row here throws instead of
					// falling through to the stored-query service.
					Record record = session.select().from(table).where(Conditions.eq("query_name", queryKey)).uniqueRecord();	
					if(record == null) {
						throw new IllegalArgumentException("No query with query_name '" + queryKey + "' found in table '" + table + "'" );
					}
					query = (String) record.getData().get("query");
				}
			} 
			// Also reached when no query table is named, so a config with only a key goes straight
			// to the stored-query service, which throws NoResultException if the name is unknown.
			if (!StringUtils.hasText(query)) {
				query = this.getQueryFromDBQueries(queryKey);
			}
			
			Assert.notNull(query, "Could not find query under specified key.");
			return query;
		}
		
	}
	
	
	private List<Map<String, Object>> getRecordsFromMainDB(String table, String queryKey) {
		// Null tells getQueryFromDB the system database has no such table, which it treats like an
		// empty result.
		if (!this.isTableInMainDB(table)){
			log.debug("Table '" + table + "' hasn't been found in system DB. ");
			return null ;
		}
		
		SQLBuilder builder = new SQLBuilder() ;
		// The table name is placed into the SQL text, while the key is bound as the named
		// parameter :key.
		builder.setQuery("select query from " + table + " where query_name=:key");
		builder.setParameter("key", queryKey);
		builder.addScalar("query", StandardBasicTypes.STRING);
		return sqlFinder.find(builder);
	}
	
	
	private boolean isTableInMainDB(String table) {
		SQLBuilder builder = new SQLBuilder() ;
		// The existence check is the dialect-specific query from NativeDatabase, and the table
		// counts as present only when exactly one row comes back.
		String tableExistQuery = NativeDatabase.getImplementation().getTableExistsQuery(table) ;
		builder.setQuery(tableExistQuery);
		List<Map<String, Object>> records = sqlFinder.find(builder);
		return records.size() == 1 ; 
	}
	
	private void setRecordData(Record record, Map<String, Object> row) {
		for(Map.Entry<String, Object> entry : row.entrySet()) {
			log.debug("Dodaje: "+entry.getKey() + "/" + entry.getValue());
			record.set(entry.getKey(), entry.getValue());
		}
	}

	private Condition generateConditions(String[] keyColumns,
			Map<String, Object> row) {
		Condition[] conditions = new Condition[keyColumns.length];
		for(int i=0; i < keyColumns.length; i++){
			conditions[i] = Conditions.eq(keyColumns[i], row.get(keyColumns[i]));
		}
		return Conditions.and(conditions);
	}

    private SQLQuery formQuery(DatabaseSession session, DBQueryConfig dbQueryCfg, String query) {
    	log.debug("Query to be executed: {}", query);
	
		SQLQuery sql = session.hibernateSession().createSQLQuery(query);
		// ALIAS_TO_ENTITY_MAP makes each result row a map from column alias to value.
		sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		sql.setFirstResult(dbQueryCfg.getFirst());
		sql.setMaxResults(dbQueryCfg.getMax());
	
		// Binding happens only when the text contains a question mark. Every array entry is then
		// bound from index 0, so the array should hold one value per placeholder.
		long questionMarkCount = StringUtils.countOccurrencesOf(sql.getQueryString(), "?");
		if( dbQueryCfg.getQueryParams() != null && questionMarkCount > 0 ) {
			for(int i = 0; i < dbQueryCfg.getQueryParams().length; i++ ) {
				sql.setParameter(i, dbQueryCfg.getQueryParams()[i]);
			}
		}

		return sql;
	}

	private Order getOrder(Pagination dcPagination) {
		Order.OrderType orderType = null; 
		Sorter sorter = dcPagination.getSorter() ;
		// Only ASC maps to ascending; any other direction becomes descending. The sorter must be
		// non-null.
		orderType = (sorter.getDirection() == SortDirection.ASC)? Order.OrderType.ASC : Order.OrderType.DESC;
				
		Order order = new Order(sorter.getProperty(), orderType);
		return order;
	}
	
	/**
	 * With search input, puts an ilike condition on every column of the table, ORs them, and ANDs
	 * the result with preliminaryConditions when present. Without input, preliminaryConditions are
	 * returned unchanged, possibly null.
	 */
	private Condition applyInputFilter(DatabaseSession session, String tableName, Condition preliminaryConditions, String input) {
		
		Condition finalConditions = null;
		
		if(StringUtils.hasText(input)) {
			Set<String> columnsSet = session.getDatabase().getSchema().getTable(tableName).getColumnNames();
			String[] columns = columnsSet.toArray(new String[columnsSet.size()]);
			
			Condition[] filterConditionsArray = new Condition[columns.length]; 
			for(int i = 0; i < columns.length; i++) {
				filterConditionsArray[i] = Conditions.ilike(columns[i], input);
			}
			
			Condition filterConditions = Conditions.or(filterConditionsArray);
			
			if(preliminaryConditions != null) {
				finalConditions = Conditions.and(preliminaryConditions, filterConditions);
			} else {
				finalConditions = filterConditions;
			}
			
		} else {
			finalConditions = preliminaryConditions;
		}
		
		return finalConditions;
	}

	/**
	 * Binds all parameters with one running index k across configs: two configs with two and one
	 * parameters bind indices 0, 1 and 2. Each config needs a non-null parameter array and a type
	 * array at least as long.
	 */
	protected Query mergeQueries(DatabaseSession session, List<DBQueryConfig>  queries, String query) {
		query = concatQueries(query, queries.size());
		
		log.debug("Query to be executed: {}", query);
		Query sql = session.hibernateSession().createSQLQuery(query);
		sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		int k=0;
		for(int i =0; i < queries.size(); i++) {
			for(int j = 0; j < queries.get(i).getQueryParams().length; j++ ) {
				sql.setParameter(k, queries.get(i).getQueryParams()[j], queries.get(i).getQueryParamsTypes()[j]); 
				log.debug("Parametr dodany do zapytania: " + queries.get(i).getQueryParams()[j]);
				k++;
			}
		}
		return sql;
	}
	
	// Repeats the query's FROM part once per config, each copy selecting its index as RESULT, joined with UNION ALL.
	private String concatQueries(String query, int size) {

		// The split point is the first "from" with whitespace on both sides, matched
		// case-insensitively. Without one the index stays -1 and substring throws
		// StringIndexOutOfBoundsException.
		Matcher fromMatcher = Pattern.compile("(?i)\\sfrom\\s").matcher(query);
		int queryStartIndex = fromMatcher.find() ? fromMatcher.start() : -1;
		
		StringBuffer buffer=new StringBuffer();
		for(int i = 0; i < size; i++){
			buffer.append("SELECT DISTINCT ");
			buffer.append(i);
			buffer.append(" as RESULT");
			// Each branch keeps everything from that whitespace onwards. With size 2, "select id
			// from t where a=?" becomes "SELECT DISTINCT 0 as RESULT from t where a=? UNION ALL
			// SELECT DISTINCT 1 as RESULT from t where a=?".
			buffer.append(query.substring(queryStartIndex));
			if(i != size-1){
				buffer.append(" UNION ALL ");
			}
		}
		
		return buffer.toString();
	}
}

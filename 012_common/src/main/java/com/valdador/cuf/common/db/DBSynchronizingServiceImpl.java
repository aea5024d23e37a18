/*
 * Moves data between callers and named databases: it writes lists of row maps into a table, and
 * reads rows back by running SQL that is supplied, stored under a key in a query table or in the
 * named-query store, or built from table conditions. Each database-bound public method gets a
 * Database from databaseExplorer and does its work in a SessionUnit passed to withinSession. That
 * work uses either the explorer's record API or a native Hibernate SQL query that returns one map
 * per row. Stored-query lookups go through getQueryFromDB, which tries the given table first and
 * falls back to dbQueryService. Positional parameters arrive either as raw objects or as typed
 * strings, which convertTypedParameter and getTypedValue turn into strings, integers or doubles,
 * or which name an activity variable.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.application.utils.VariablesConverter;
import com.valdador.cuf.common.db.tables.DBQuery;
import com.valdador.cuf.common.db.tables.DBQueryService;
import com.valdador.cuf.common.utils.DataConverter;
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
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * The database-bound methods each do their work inside a withinSession call, so each call gets its
 * own DatabaseSession; methods that first look up the query text and then delegate open two
 * sessions.
 */
@Service("dbSynchronizingService")
public class DBSynchronizingServiceImpl implements DBSynchronizingService {

	private static Logger log = LoggerFactory.getLogger(DBSynchronizingServiceImpl.class);

	/**
	 * Resolves dbName to a Database and supplies the alias service; the database-bound methods
	 * start here.
	 */
	@Autowired
	DatabaseExplorer databaseExplorer;
	/**
	 * Runs the first lookup in getQueryFromDB; it is handed only the SQLBuilder, not the current
	 * DatabaseSession.
	 */
	@Autowired
	private SQLFinder sqlFinder;
	/**
	 * Named-query store read by getQueryFromDBQueries; it is the source for the key-only methods
	 * and the last fallback of getQueryFromDB.
	 */
	@Autowired
	private DBQueryService dbQueryService;

	@Override
	public void synchronizeData(String dbName, String tableName, List<Map<String, Object>> data, String[] keyColumns) {
		Database database = databaseExplorer.get(dbName);
		database.withinSession(new SessionUnit<Void>() {

			@Override
			public Void doWork(DatabaseSession session) throws Exception {
				// A null keyColumns, or the one-element array {null}, means plain inserts for each
				// row; any other key array makes each row an upsert matched on those columns. All
				// rows go through the one session of this unit.
				if (keyColumns == null || (keyColumns.length == 1 && keyColumns[0] == null)) {
					for (Map<String, Object> row : data) {
						insertRecords(row, session, tableName);
					}
				} else {
					for (Map<String, Object> row : data) {
						insertOrUpdateRecords(keyColumns, row, session, tableName);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Lists the aliases known to the explorer's alias service; no database session is opened.
	 */
	@Override
	public List<Alias> getDataBaseAlias() {
		return databaseExplorer.getAliasService().getAliases();
	}

	/**
	 * Splits colIds from the end: the last constants.length ids name the constant columns and the
	 * ones before them name the variable columns. Example: colIds {a,b,c,d} with two constants
	 * gives variables a,b and constants c,d. The constant columns are added to the rows built from
	 * the variables, then the list is written through synchronizeData with the same keyColumns
	 * rule.
	 */
	@Override
	public void synchronizeProcessData(String dbName, String tableName, Variable[] variables, Object[] constants,
			String[] colIds, String[] keyColumns) {
		String[] colIdsForVariables = Arrays.copyOfRange(colIds, 0, colIds.length - constants.length);
		String[] colIdsForConstants = Arrays.copyOfRange(colIds, colIds.length - constants.length, colIds.length);
		List<Map<String, Object>> data = VariablesConverter.convertVariablesToMapList(variables, colIdsForVariables);

		data = DataConverter.addConstantColumnsToMapList(data, constants, colIdsForConstants);
		synchronizeData(dbName, tableName, data, keyColumns);
	}

	/**
	 * Key-based read: fetches the query text via getQueryFromDB, runs it from row 0 and binds each
	 * non-null typed parameter at its own index, so a null entry leaves that position unbound
	 * rather than shifting later ones. The row maps are converted into a ListMultimap by
	 * DataConverter.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, final String queryKey,
			final String queryTable, final String[] queryParams, final ActivityContextMap activityContext) {

		Database database = databaseExplorer.get(dbName);

		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDB(session, queryKey, queryTable);
						// maxResults -1 becomes setMaxResults(0) inside formQuery.
						Query sql = formQuery(session, query, 0, -1);

						// The null check in the loop condition lets queryParams be null.
						for (int i = 0; queryParams != null && i < queryParams.length; i++) {
							if (queryParams[i] != null) {
								setTypedParameter(sql, i, queryParams[i], activityContext);
							}
						}
						ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
						log.debug("Data returned from DB: {}", data);

						return data;
					}
				});
		return returnedData;
	}

	/**
	 * Runs caller-supplied SQL with the paging of formQuery, which requests one row more than
	 * maxResults. Typed parameters bind at positions 0 to queryParams.length-1, with the activity
	 * context used for '@' values.
	 */
	@Override
	public List<Map<String, Object>> getRecordsReturnedBySuppliedQuery(String dbName, final String query,
			final String[] queryParams, final int firstResult, final int maxResults,
			final ActivityContextMap activityContext) {

		Database database = databaseExplorer.get(dbName);

		List<Map<String, Object>> returnedData = database
				.withinSession(new SessionUnit<List<Map<String, Object>>>() {
					@Override
					public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
						Query sql = formQuery(session, query, firstResult, maxResults);
						
						// The '?' count only decides whether to bind at all; it is not compared
						// with queryParams.length, and a '?' inside a string literal also counts.
						// Example: "select * from t where a = ?" gives 1, so every entry of
						// queryParams is bound.
						long questionMarkCount = StringUtils.countOccurrencesOf(sql.getQueryString(), "?");

						if (queryParams != null && questionMarkCount > 0) {
							for (int i = 0; i < queryParams.length; i++) {
								setTypedParameter(sql, i, queryParams[i], activityContext);
							}
						}

						List<Map<String, Object>> data = sql.list();
						log.debug("Data returned from DB: {}", data);

						return data;
					}
				});
		return returnedData;
	}

	/**
	 * Looks up the query text in one session, then delegates to getRecordsReturnedBySuppliedQuery,
	 * which opens a second session to run it.
	 */
	@Override
	public List<Map<String, Object>> getRecordsReturnedByQuery(String dbName, final String queryKey,
			final String queryTable, final String[] queryParams, final int firstResult, final int maxResults,
			final ActivityContextMap activityContext) {

		Database database = databaseExplorer.get(dbName);

		String query = database.withinSession(new SessionUnit<String>() {
			@Override
			public String doWork(DatabaseSession session) throws Exception {
				return getQueryFromDB(session, queryKey, queryTable);
			}
		});

		return getRecordsReturnedBySuppliedQuery(dbName, query, queryParams, firstResult, maxResults, activityContext);

	}

	/**
	 * Same two-session flow as the overload above, taking start and limit from pagination. The
	 * sort from pagination is appended only when the query text has no ORDER BY of its own.
	 */
	@Override
	public List<Map<String, Object>> getRecordsReturnedByQuery(String dbName, final String queryKey,
			final String queryTable, final String[] queryParams, final Pagination pagination,
			final ActivityContextMap activityContext) {

		Database database = databaseExplorer.get(dbName);

		String query = database.withinSession(new SessionUnit<String>() {
			@Override
			public String doWork(DatabaseSession session) throws Exception {
				return getQueryFromDB(session, queryKey, queryTable);
			}
		});

		//check if query don't have any order by in it.
		if (!checkIsOrderBy(query)) {
			// Example: "select * from t" with sorter property name and direction DESC becomes
			// "select * from t ORDER BY name DESC".
			query = concatOrderBy(pagination, query);
		}

		return getRecordsReturnedBySuppliedQuery(dbName, query, queryParams, pagination.getStart(),
				pagination.getLimit(), activityContext);
	}

	/**
	 * Appends the sorter as an ORDER BY clause. The property is spliced into the SQL text, so the
	 * assertion limits it to a letter or underscore followed by letters, digits, underscores or
	 * dots, such as t.name; anything else throws IllegalArgumentException. The direction is
	 * written as its enum constant name.
	 */
	private String concatOrderBy(Pagination pagination, String query) {
		String property = pagination.getSorter().getProperty();
		Assert.isTrue(property == null || property.matches("[A-Za-z_][A-Za-z0-9_.]*"), "Invalid sort property.");
		return query.concat(" ORDER BY " + property + " "
				+ pagination.getSorter().getDirection().name());
	}

	/**
	 * Case-insensitive search for order, whitespace, by anywhere in the text, so an ORDER BY
	 * inside a subquery also counts and suppresses the appended sort. ORDER, a newline, BY
	 * matches; orderby does not.
	 */
	private boolean checkIsOrderBy(String query) {
		Pattern pattern = Pattern.compile("order\\s+by");
		Matcher matcher = pattern.matcher(query.toLowerCase());
		return matcher.find();
	}

	/**
	 * Reads the query only from the named-query store and binds queryParams as given, by position,
	 * without typed-string parsing. queryParams must not be null; an empty array binds nothing. A
	 * missing key throws NoResultException from getQueryFromDBQueries.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, final String queryKey,
			final Object[] queryParams) {

		Database database = databaseExplorer.get(dbName);

		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDBQueries(queryKey);

						log.debug("Query returned from DB: {}", query);

						SQLQuery sql = session.hibernateSession().createSQLQuery(query);
						sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
						for (int i = 0; i < queryParams.length; i++) {
							sql.setParameter(i, queryParams[i]);
						}

						ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
						log.debug("Data returned from DB: {}", data);

						return data;
					}

				});
		return returnedData;
	}

	/**
	 * Runs a stored statement as an update inside its own session; the count returned by
	 * executeUpdate is discarded and the unit returns null. Parameter rules match the key-only
	 * read above.
	 */
	@Override
	public void executeQuery(String dbName, final String queryKey, final Object[] queryParams) {

		Database database = databaseExplorer.get(dbName);

		database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromDBQueries(queryKey);

				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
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
	 * Key-only read returning the row-map list as Hibernate produced it. Unlike formQuery, start
	 * and limit go to Hibernate unchanged, so limit 10 reads at most 10 rows.
	 */
	@Override
	public List<Map<String, Object>> getRecordsReturnedByQueryAsList(String dbName, final String queryKey,
			final Object[] queryParams, final int start, final int limit) {

		Database database = databaseExplorer.get(dbName);

		List<Map<String, Object>> returnedData = database
				.withinSession(new SessionUnit<List<Map<String, Object>>>() {
					@Override
					public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDBQueries(queryKey);

						log.debug("Query returned from DB: {}", query);

						SQLQuery sql = session.hibernateSession().createSQLQuery(query);
						sql.setFirstResult(start);
						sql.setMaxResults(limit);
						sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

						for (int i = 0; i < queryParams.length; i++) {
							sql.setParameter(i, queryParams[i]);
						}

						List<Map<String, Object>> data = sql.list();
						log.debug("Data returned from DB: {}", data);
						return data;
					}
				});
		return returnedData;
	}

	/**
	 * Counts the rows of a stored query by wrapping it as a derived table: "select a from t"
	 * becomes "select count(*) as cnt from (select a from t) data ". Declaring cnt as a LONG
	 * scalar makes uniqueResult return a Long, which the cast below relies on.
	 */
	@Override
	public Long getCount(String dbName, final String queryKey, final Object[] queryParams) {

		Database database = databaseExplorer.get(dbName);

		Long returnedData = database.withinSession(new SessionUnit<Long>() {
			@Override
			public Long doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromDBQueries(queryKey);

				String countQuery = "select count(*) as cnt from (" + query + ") data ";
				log.debug("Query returned from DB: {}", query);

				SQLQuery sql = session.hibernateSession().createSQLQuery(countQuery);
				sql.addScalar("cnt", StandardBasicTypes.LONG);

				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				Long count = (Long) sql.uniqueResult();
				log.debug("Data returned from DB: {}", count);

				return count;
			}
		});
		return returnedData;
	}

	/**
	 * Selects the single record whose key columns equal the row's values. When none exists, a new
	 * record is created, filled and inserted; otherwise every entry of the row, key columns
	 * included, is written onto the found record and it is updated.
	 */
	protected void insertOrUpdateRecords(String[] keyColumns, Map<String, Object> row, DatabaseSession session,
			String tableName) {
		Condition conditions = generateConditions(keyColumns, row);

		Record record = session.select().from(tableName).where(conditions).uniqueRecord();
		if (record == null) {
			record = session.createRecord(tableName);
			setRecordData(record, row);
			session.insert(record);
		} else {
			setRecordData(record, row);
			session.update(record);
		}
	}

	/**
	 * Creates a fresh record for the table, fills it from the row and inserts it, with no check
	 * for an existing row.
	 */
	protected void insertRecords(Map<String, Object> row, DatabaseSession session, String tableName) {
		Record record = session.createRecord(tableName);
		setRecordData(record, row);
		session.insert(record);
	}

	/**
	 * A value containing ';' is split and bound as a String array: "a;b;c" binds {a,b,c}, while
	 * "abc" binds the string itself. Because split drops trailing empty parts, "a;" splits to {a}
	 * and ";" to an empty array, and both are bound as the original string.
	 */
	protected void setSQLParameter(Query sql, int i, String paramValue) {
		String[] arrayValues = paramValue.split(";");
		if (arrayValues.length > 1) {
			sql.setParameter(i, arrayValues);
		} else {
			sql.setParameter(i, paramValue);
		}
	}

	/**
	 * Returns the stored text for queryName, which may itself be null; an unknown name throws
	 * NoResultException with a message naming the key.
	 */
	private String getQueryFromDBQueries(String queryName) throws NoResultException {
		DBQuery dbQuery = this.dbQueryService.getQueryByName(queryName);
		if (dbQuery == null) {
			throw new NoResultException("Nie znaleziono zapytania o podanym queryName: " + queryName);
		} else {
			return dbQuery.getQuery();
		}
	}

	private void setTypedParameter(Query sql, int i, String typedParam, ActivityContextMap activityContext) {
		String[] parts = convertTypedParameter(typedParam);
		String valueOrVariableId = parts[0];

		if (valueOrVariableId.contains("@")) {
			sql.setParameter(i, activityContext.getVariable(valueOrVariableId.substring(1)).getValue());
		} else {
			Assert.isTrue(parts.length == 2, "Malformed typed parameter: " + typedParam);
			String type = parts[1];
			sql.setParameter(i, getTypedValue(valueOrVariableId, type));
		}
	}

	/**
	 * Splits a typed parameter into value and type. A value between the first and last apostrophe,
	 * or failing that double quote, may contain spaces; every such quote in it is removed and the
	 * trimmed text after the last one is the type. Example: "'New York' string" gives {New York,
	 * string}. Unquoted input is split on single spaces: "42 integer" gives {42, integer}, while
	 * "42" or "a b c" leave no type. A missing or blank type becomes "string".
	 */
	private String[] convertTypedParameter(String typedParam) {
		String[] parts = new String[2];

		String apostropheMarks = "'";
		String quotationMarks = "\"";
		if (typedParam.indexOf(apostropheMarks) >= 0
				&& typedParam.lastIndexOf(apostropheMarks) > typedParam.indexOf(apostropheMarks)) {
			parts[0] = typedParam.substring(typedParam.indexOf(apostropheMarks), typedParam.lastIndexOf(apostropheMarks) + 1)
					.replaceAll(apostropheMarks, "");
			parts[1] = typedParam.substring(typedParam.lastIndexOf(apostropheMarks) + 1).trim();
		} else if (typedParam.indexOf(quotationMarks) >= 0 && typedParam.lastIndexOf(quotationMarks) > typedParam.indexOf(quotationMarks)) {
			parts[0] = typedParam.substring(typedParam.indexOf(quotationMarks), typedParam.lastIndexOf(quotationMarks) + 1)
					.replaceAll(quotationMarks, "");
			parts[1] = typedParam.substring(typedParam.lastIndexOf(quotationMarks) + 1).trim();
		} else {
			String[] temp = typedParam.split(" ");
			if (temp.length >= 1) {
				parts[0] = temp[0];
			}
			if (temp.length == 2) {
				parts[1] = temp[1];
			}
		}

		if (!StringUtils.hasText(parts[1])) {
			parts[1] = "string";
		}
		return parts;
	}

	/**
	 * Type names match ignoring case. "integer" parses to Integer and "float" to Double, so "3.5
	 * float" binds 3.5 and "3.5 integer" throws NumberFormatException; any other type name throws
	 * IllegalArgumentException.
	 */
	private Object getTypedValue(String inputValue, String type) {
		Object value = null;
		if (type.equalsIgnoreCase("string")) {
			value = inputValue;
		} else if (type.equalsIgnoreCase("integer")) {
			value = Integer.parseInt(inputValue);
		} else if (type.equalsIgnoreCase("float")) {
			value = Double.parseDouble(inputValue);
		} else {
			throw new IllegalArgumentException(new StringBuffer("Type: ").append(type).append(" is not supported!").toString());
		}
		return value;
	}

	/**
	 * Looks for the query text in up to three places and stops at the first that yields text: the
	 * table via sqlFinder, the same table via the session's record API, then the named-query
	 * store. With a blank table name only the store is asked, and an unknown key there throws
	 * NoResultException.
	 */
	private String getQueryFromDB(DatabaseSession session, String queryKey, String table) {
		String query = "";

		if (StringUtils.hasText(table)) {
			SQLBuilder builder = new SQLBuilder();
			// The table name is concatenated into the SQL, while the key is bound as the named
			// parameter key.
			builder.setQuery("select query from " + table + " where query_name=:key");
			builder.setParameter("key", queryKey);
			builder.addScalar("query", StandardBasicTypes.STRING);

			List<Map<String, Object>> records = sqlFinder.find(builder);
			// Only the first returned row is used when several rows share the key.
			if (records != null && records.size() > 0) {
				query = (String) records.get(0).get("query");
			}

			// Second source, reached when the first returned no rows or blank text.
			if (!StringUtils.hasText(query)) {
				Record record = session.select().from(table).where(Conditions.eq("query_name", queryKey)).uniqueRecord();
				if (record != null) {
					query = (String) record.getData().get("query");
				}
			}
		}

		if (!StringUtils.hasText(query)) {
			query = getQueryFromDBQueries(queryKey);
		}

		// The store can return a null text, which this assertion turns into
		// IllegalArgumentException.
		Assert.notNull(query, "Could not find query under specified key.");

		return query;
	}

	/**
	 * Copies each map entry onto the record under its key, null values included; the keys are used
	 * as column names of the record's table.
	 */
	private void setRecordData(Record record, Map<String, Object> row) {
		for (String key : row.keySet()) {
			Object value = row.get(key);
			record.set(key, value);
		}
	}

	/**
	 * Counts the rows of a query found through getQueryFromDB, using the same derived-table wrap
	 * as getCount and binding typed parameters only when the count query contains a '?'.
	 */
	@Override
	public Long getCountByQuery(String dbName, final String queryKey, final String queryTable, final String[] queryParams,
			final ActivityContextMap activityContext) {
		Database database = databaseExplorer.get(dbName);

		Long returnedData = database.withinSession(new SessionUnit<Long>() {
			@Override
			public Long doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromDB(session, queryKey, queryTable);

				// SQL Server rejects ORDER BY inside a derived table unless TOP is present, so for
				// that database any query whose lowercased, space-collapsed text contains "order
				// by" is rewritten before wrapping; "ORDER  BY" with two spaces also matches after
				// collapsing.
				if (database.handles(DatabaseType.SQLSERVER)
						&& query.trim().replaceAll(" +", " ").toLowerCase().contains("order by")) {
					query = fixQueryForMSSQL(query);
				}

				String countQuery = "select count(*) as cnt from (" + query + ")  data ";
				log.debug("Query returned from DB: {}", query);
				SQLQuery sql = session.hibernateSession().createSQLQuery(countQuery);
				sql.addScalar("cnt", StandardBasicTypes.LONG);

				long questionMarkCount = StringUtils.countOccurrencesOf(sql.getQueryString(), "?");

				if (queryParams != null && questionMarkCount > 0) {
					for (int i = 0; i < queryParams.length; i++) {
						setTypedParameter(sql, i, queryParams[i], activityContext);
					}
				}
				Long count = (Long) sql.uniqueResult();
				log.debug("Data returned from DB: {}", count);
				return count;
			}
		});
		return returnedData;
	}

	/**
	 * Inserts TOP 2147483647, the largest int, after each "select " that is not already followed
	 * by TOP, with either letter case per character: "select a from t order by a" becomes "SELECT
	 * TOP 2147483647 a from t order by a", while "select top 5 a" is left as is. The rewritten
	 * keyword is written in upper case.
	 */
	private String fixQueryForMSSQL(String query) {
		return query.replaceAll("[S|s][E|e][L|l][E|e][C|c][T|t] (?!(( )*[T|t][O|o][P|p] ))", "SELECT TOP 2147483647 ");
	}

	/**
	 * ANDs one equality per key column, taking the value from the row; a key column missing from
	 * the row is compared with null. Keys {id, code} and row {id=7, code=A} give id = 7 AND code =
	 * A.
	 */
	private Condition generateConditions(String[] keyColumns, Map<String, Object> row) {
		Condition[] conditions = new Condition[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			conditions[i] = Conditions.eq(keyColumns[i], row.get(keyColumns[i]));
		}
		return Conditions.and(conditions);
	}

	/**
	 * Creates a native SQL query returning one map per row keyed by column alias. It asks for one
	 * row more than maxResults: firstResult 20 with maxResults 10 reads up to 11 rows starting at
	 * row 20, and maxResults -1 gives setMaxResults(0).
	 */
	private Query formQuery(final DatabaseSession session, String query, final int firstResult, final int maxResults) {
		log.debug("Query to be executed: {}", query);
		Query sql = session.hibernateSession().createSQLQuery(query);
		sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		sql.setFirstResult(firstResult);
		sql.setMaxResults(maxResults + 1);
		return sql;
	}

	/**
	 * Same lookup and binding as the key-based read that takes an ActivityContextMap, but returns
	 * the row-map list and parses every non-null parameter with the context-free
	 * setTypedParameter, so an '@' value is read as a literal rather than as a variable.
	 */
	@Override
	public List<Map<String, Object>> getRecordsReturnedByQueryNEW(String dbName, final String queryKey,
			final String queryTable, final String[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		List<Map<String, Object>> returnedData = database
				.withinSession(new SessionUnit<List<Map<String, Object>>>() {
					@Override
					public List<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
						String query = getQueryFromDB(session, queryKey, queryTable);
						Query sql = formQuery(session, query, 0, -1);

						if (queryParams != null) {
							for (int i = 0; i < queryParams.length; i++) {
								if (queryParams[i] != null) {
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

	/**
	 * Context-free variant: every value, '@' included, goes through getTypedValue with its parsed
	 * type.
	 */
	protected void setTypedParameter(Query sql, int i, String typedParam) {
		String[] parts = convertTypedParameter(typedParam);
		String valueOrVariableId = parts[0];

		Assert.isTrue(parts.length == 2, "Malformed typed parameter: " + typedParam);
		String type = parts[1];
		sql.setParameter(i, getTypedValue(valueOrVariableId, type));
	}

	/**
	 * Reads one page of a table through the record API, combining the caller's conditions with an
	 * optional free-text filter taken from queryData.
	 */
	@Override
	public Page<Record> getRecordsFromTableWithConstraints(String dbName, final String tableName,
			final Condition preliminaryConditions, final ComponentQueryData queryData) {
		Database database = databaseExplorer.get(dbName);
		Page<Record> returnedData = database.withinSession(new SessionUnit<Page<Record>>() {

					@Override
					public Page<Record> doWork(DatabaseSession session) throws Exception {
						final Pagination dcPagination = queryData.getPagination();
						Order order = getOrder(dcPagination);

						// The explorer's pagination counts pages from 1: start 40 with limit 20
						// gives page 3. A limit of 0 throws ArithmeticException from the integer
						// division.
						com.valdador.dbexplorer.database.query.Pagination pagination = new com.valdador.dbexplorer.database.query.Pagination(
								dcPagination.getStart() / dcPagination.getLimit() + 1, dcPagination.getLimit(), order);

						Page<Record> records = null;
						final Condition finalConditions = applyInputFilter(session, tableName, preliminaryConditions,
								queryData.getQuery());

						// A null combined condition means the select runs without any where
						// clause.
						if (finalConditions != null) {
							records = session.select().from(tableName).where(finalConditions).page(pagination);
						} else {
							records = session.select().from(tableName).page(pagination);
						}

						return records;
					}

				});

		return returnedData;
	}

	/**
	 * Any direction other than ASC, including null, maps to DESC; the sorter's property is used as
	 * the column unchanged.
	 */
	private Order getOrder(Pagination dcPagination) {
		Order.OrderType orderType = null;
		Sorter sorter = dcPagination.getSorter();
		if (sorter.getDirection() == SortDirection.ASC)
			orderType = Order.OrderType.ASC;
		else
			orderType = Order.OrderType.DESC;
		Order order = new Order(sorter.getProperty(),orderType);
		return order;
	}

	/**
	 * With text input, builds an ilike condition on every column that the database schema lists
	 * for the table, ORs them, and ANDs that with the preliminary conditions when present. With
	 * blank input the preliminary conditions pass through, possibly null.
	 */
	private Condition applyInputFilter(DatabaseSession session, String tableName, Condition preliminaryConditions,
			String input) {
		Condition finalConditions = null;
		if (StringUtils.hasText(input)) {
			Set<String> columnsSet = session.getDatabase().getSchema().getTable(tableName).getColumnNames();
			String[] columns = columnsSet.toArray(new String[columnsSet.size()]);
			Condition[] filterConditionsArray = new Condition[columns.length];

			for (int i = 0; i < columns.length; i++) {
				filterConditionsArray[i] = Conditions.ilike(columns[i], input);
			}
			Condition filterConditions = Conditions.or(filterConditionsArray);

			if (preliminaryConditions != null) {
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
	 * Runs the supplied SQL and binds each string parameter as is, by position, with no
	 * typed-string parsing. queryParams must not be null.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, final String query,
			final String[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		return database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				log.debug("Query to be executed: {}", query);
				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
	}

	/**
	 * Takes the query text from pm_cust_dbquery in the target database itself, through
	 * getQueryFromCustDBQuery, and binds the value of each variable at its position.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, final String queryKey,
			final Variable[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		return database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				String query = getQueryFromCustDBQuery(session, queryKey);
				log.debug("Query returned from DB: {}", query);
				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i].getValue());
				}
				ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
	}

	/**
	 * Declares one scalar per requested column with addScalar, so Hibernate returns only those
	 * columns, each converted to the mapped type; columnsTypes must be at least as long as
	 * columns. A null queryParams binds nothing.
	 */
	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName, String tableName, final String query,
			final Object[] queryParams, final String[] columns, final String[] columnsTypes) {
		Database database = databaseExplorer.get(dbName);
		return database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
			@Override
			public ListMultimap<String, Object> doWork(DatabaseSession session) throws Exception {
				log.debug("Query to be executed: {}", query);
				SQLQuery sql = session.hibernateSession().createSQLQuery(query);
				sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
				for (int i = 0; i < columns.length; i++) {
					addScalar(sql, columns[i], columnsTypes[i]);
				}
				for (int i = 0; queryParams != null && i < queryParams.length; i++) {
					sql.setParameter(i, queryParams[i]);
				}
				ListMultimap<String, Object> data = DataConverter.convertMapListToMultimap(sql.list());
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
	}

	@Override
	public ListMultimap<String, Object> getRecordsReturnedByQueryName(String dbName, String queryName, Object[] queryParams) {
		// Alias for the key-only lookup in the named-query store.
		return getRecordsReturnedByQuery(dbName, queryName, queryParams);
	}

	/**
	 * Reads one typed column of a supplied query, then turns the multimap values under that column
	 * into a typed array through convertColumnToArray.
	 */
	@Override
	public Object[] getColumnFromTable(String dbName, String tableName, String query, Object[] queryParams, String column,
			String columnType) {
		ListMultimap<String, Object> data = getRecordsReturnedByQuery(dbName, tableName, query, queryParams,
				new String[] { column }, new String[] { columnType });
		return convertColumnToArray(data.get(column), columnType);
	}

	@Override
	public List<Record> getAllRecordsFromChosenTable(String dbName, final String tableName) {
		Database database = databaseExplorer.get(dbName);
		return database.withinSession(new SessionUnit<List<Record>>() {
			@Override
			public List<Record> doWork(DatabaseSession session) throws Exception {
				// The ordering is by column wartosc_faktury, so the table must have that column.
				return session.select().from(tableName).addOrder(new Order("wartosc_faktury")).list();
			}
		});
	}

	@Override
	public List<Record> getProformData(String dbName, final String contractorERPNo) {
		Database database = databaseExplorer.get(dbName);
		return database.withinSession(new SessionUnit<List<Record>>() {
			@Override
			public List<Record> doWork(DatabaseSession session) throws Exception {
				// Lists records of pm_cust_proformy whose nr_erp equals the given number.
				List<Record> data = session.select().from("pm_cust_proformy").where(Conditions.eq("nr_erp", contractorERPNo))
						.list();
				log.debug("Data returned from DB: {}", data);
				return data;
			}
		});
	}

	/**
	 * Reads the query stored under the key in table pm_cust_dbquery (columns queryName, query) of
	 * the queried database.
	 */
	private String getQueryFromCustDBQuery(DatabaseSession session, String queryKey) {
		// A missing row or a null query column throws IllegalArgumentException from the assertions
		// below.
		Record record = session.select().from("pm_cust_dbquery").where(Conditions.eq("queryName", queryKey)).uniqueRecord();
		Assert.notNull(record, "Could not find query under specified key: " + queryKey);
		String query = (String) record.getData().get("query");
		Assert.notNull(query, "Could not find query under specified key.");
		return query;
	}

	/**
	 * Maps the type word, matched case-sensitively, to a Hibernate type: "integer" reads as Long,
	 * and both "date" and "datetime" as DATE. "Unknown" and any unlisted word throw a checked
	 * Exception, which leaves through doWork.
	 */
	private void addScalar(SQLQuery sql, String columnName, String columnType) throws Exception {
		if (columnType.equals("string")) {
			sql.addScalar(columnName, StandardBasicTypes.STRING);
		} else if (columnType.equals("float")) {
			sql.addScalar(columnName, StandardBasicTypes.DOUBLE);
		} else if (columnType.equals("integer")) {
			sql.addScalar(columnName, StandardBasicTypes.LONG);
		} else if (columnType.equals("date")) {
			sql.addScalar(columnName, StandardBasicTypes.DATE);
		} else if (columnType.equals("datetime")) {
			sql.addScalar(columnName, StandardBasicTypes.DATE);
		} else if (columnType.equals("time")) {
			sql.addScalar(columnName, StandardBasicTypes.TIME);
		} else if (columnType.equals("boolean")) {
			sql.addScalar(columnName, StandardBasicTypes.BOOLEAN);
		} else if (columnType.equals("binary")) {
			sql.addScalar(columnName, StandardBasicTypes.BINARY);
		} else if (columnType.equals("Unknown")) {
			throw new Exception("Unknown type in database table");
		} else {
			throw new Exception("Wrong types parameters");
		}
	}

	/**
	 * Copies the column values into an array of the column type: "integer" values are Long, as
	 * read by addScalar, and dates become LocalDate (null stays null). Returns null for "time"
	 * and "binary".
	 */
	private Object[] convertColumnToArray(List<Object> list, String columnType) {
		// Each toArray with a typed array throws ArrayStoreException if an element is not of that
		// class, so the values must already carry the types set by addScalar.
		Object[] data = null;
		if (columnType.equals("string")) {
			data = list.toArray(new String[list.size()]);
		} else if (columnType.equals("float")) {
			data = list.toArray(new Double[list.size()]);
		} else if (columnType.equals("integer")) {
			data = list.toArray(new Long[list.size()]);
		} else if (columnType.equals("date") || columnType.equals("datetime")) {
			data = new LocalDate[list.size()];
			for (int i = 0; i < list.size(); i++) {
				data[i] = list.get(i) == null ? null : new LocalDate(list.get(i));
			}
		} else if (columnType.equals("boolean")) {
			data = list.toArray(new Boolean[list.size()]);
		}
		return data;
	}

}

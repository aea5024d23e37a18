/*
 * Writes rows into database tables by upsert and runs native SQL queries, either stored in the
 * pm_dbqueries table or passed in, against databases that DatabaseExplorer resolves by name. Each
 * public method gets a Database and does its work inside withinSession through a SessionUnit
 * callback, whose return value becomes the method's result. Query results are read as
 * alias-to-value maps through ALIAS_TO_ENTITY_MAP and turned into a column-keyed ListMultimap by
 * DataConverter. The type names accepted by addScalar ("string", "float", "integer" and so on) are
 * the same names convertColumnToArray uses to build a typed array from one column.
 */
package com.valdador.precomponents.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.dbexplorer.DatabaseExplorer;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.DatabaseSession;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.SessionUnit;
import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Conditions;
import com.valdador.dbexplorer.database.query.Order;
import com.valdador.precomponents.common.db.application.utils.VariablesConverter;
import com.valdador.precomponents.common.utils.DataConverter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DBSynchronizingServiceImpl implements DBSynchronizingService {

	Logger log = LoggerFactory.getLogger(DBSynchronizingServiceImpl.class);
	
	/**
	 * Resolves the target Database by name at the start of every public method.
	 */
	@Autowired
	DatabaseExplorer databaseExplorer;

	/**
	 * Used only by getQuery, which reads pm_dbqueries through SQLFinder rather than through the
	 * callback's DatabaseSession.
	 */
	@Autowired
	private SQLFinder sqlFinder;

	/**
	 * Upserts each row in one session: it selects the single record whose key columns equal the
	 * row's values, then inserts a new record or overwrites the found one. Example: keyColumns
	 * {"id"} and row {id=5, name="A"} build the condition id=5; with no match a record with id=5
	 * and name="A" is inserted.
	 */
	@Override
	public void synchronizeData(String dbName, final String tableName,
			final List<Map<String, Object>> data, final String[] keyColumns) {
		Database database = databaseExplorer.get(dbName);
		database.withinSession(new SessionUnit<Void>() {
			@Override
			public Void doWork(DatabaseSession session) throws Exception {
				for (Map<String, Object> row : data) {
					Condition conditions = generateConditions(keyColumns, row);
					Record record = session.select().from(tableName)
							.where(conditions).uniqueRecord();
					if (record == null) {
						record = session.createRecord(tableName);
						// The key columns are copied too, because setRecordData writes every map
						// entry, so the inserted record carries the key values it was looked up
						// by.
						setRecordData(record, row);
						session.insert(record);
					} else {
						// Only columns present in the map are overwritten; columns the map lacks
						// keep their loaded values.
						setRecordData(record, row);
						session.update(record);
					}
				}
				return null;
			}
		});
	}

	/**
	 * The variables are converted into row maps keyed by colIds. A key column that is missing from
	 * a converted row makes row.get return null, so its condition compares against null.
	 */
	@Override
	public void synchronizeProcessData(String dbName, String tableName,
			Variable[] variables, String[] colIds, String[] keyColumns) {
		List<Map<String, Object>> saveData = VariablesConverter
				.convertVariablesToMapList(variables, colIds);
		synchronizeData(dbName, tableName, saveData, keyColumns);
	}

	/**
	 * Copies every entry as it is, including null values, into the record.
	 */
	private void setRecordData(Record record, Map<String, Object> row) {
		for (String key : row.keySet()) {
			Object value = row.get(key);
			record.set(key, value);
		}
	}

	/**
	 * Joins one equality condition per key column with AND. Example: keyColumns {"a","b"} and row
	 * {a=1, b=2} give a=1 AND b=2.
	 */
	private Condition generateConditions(String[] keyColumns,
			Map<String, Object> row) {
		Condition[] conditions = new Condition[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			conditions[i] = Conditions.eq(keyColumns[i], row.get(keyColumns[i]));
		}
		return Conditions.and(conditions);
	}

	/**
	 * Zwraca listę rekordów pasujących do podanego wyrażenia. Wyrażenie
	 * powinno być zapisane w tabeli pm_dbqueries, pod podanym kluczem.
	 * 
	 * @param queryKey
	 *            -- klucz pod którym zapisane jest zapytanie
	 * @param tableName
	 *            - Nazwa tabeli, z której wybrane zostałyby dane. Nie używane,
	 *            bo i tak wykonywane jest indywidualne zapytanie.
	 */
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName,
				final String tableName, final String queryKey,
				final Variable[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {
						// The query text is looked up by query_name in the same session, and the
						// lookup fails through Assert when no text is found.
						String query = getQueryFromDB(session, queryKey);
						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
						// Makes each result row a map from column alias to value, which is the
						// list shape DataConverter converts.
						sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
						// Binds positionally from index 0 in array order, so the array must follow
						// placeholder order: [v0, v1] binds v0.getValue() to 0 and v1.getValue()
						// to 1.
						for (int i = 0; i < queryParams.length; i++) {
							sql.setParameter(i, queryParams[i].getValue());
						}

						ListMultimap<String, Object> data = DataConverter
								.convertMapListToMultimap(sql.list());
						log.debug("Data returned from DB: {}", data);
						return data;
					}
				});
		return returnedData;
	}

	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName,
			final String queryKey, final Object[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {
						// Looks up by the name column through SQLFinder, not by query_name through
						// this session, and gets null when no row matches.
						String query = getQuery(queryKey);
						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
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
	
	public ListMultimap<String, Object> getRecordsReturnedByQueryName(String dbName,
			final String queryName, final Object[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		// Unlike the overload above, the lookup runs before the session opens; the callback only
		// captures the text it found.
		String query = getQuery(queryName);
		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {
						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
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
	
	/**
	 * Reads the query text stored under the given name. The addScalar call makes the "query"
	 * column come back as a String. With several matching rows the first one in the list is used,
	 * and with none the method returns null.
	 */
	private String getQuery(String queryName) {
		String query = null;
		SQLBuilder builder = new SQLBuilder();
		log.debug("Parametr queryName to: "+queryName);
		builder.setQuery("select query from pm_dbqueries where name=:key");
		builder.setParameter("key", queryName);
		builder.addScalar("query", StandardBasicTypes.STRING);
		List<Map<String, Object>> records = sqlFinder.find(builder);
		log.debug("Sprawdzam czy znaleziono zapytanie");
		if (records!= null && records.size() > 0) {
			log.debug("Znaleziono zapytanie");
			query = (String) records.get(0).get("query");
		}
		return query;
	}
	
	/**
	 * Runs a stored statement found by name with executeUpdate. The affected-row count is dropped
	 * and the callback returns null, so the caller gets nothing back.
	 */
	public void executeQuery(String dbName,
			final String queryKey, final Object[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		database.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {
						String query = getQuery(queryKey);
						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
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
	 * Takes the SQL text directly instead of a key and binds String parameters positionally.
	 */
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName,
				final String tableName, final String query,
				final String[] queryParams) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {
						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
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

	/**
	 * Declares a Hibernate scalar type for each named column before binding. columns and
	 * columnsTypes are parallel arrays read with the same index, so columnsTypes must be at least
	 * as long as columns. A null queryParams binds nothing.
	 */
	public ListMultimap<String, Object> getRecordsReturnedByQuery(String dbName,
				final String tableName, final String query,
				final Object[] queryParams, final String[] columns,
				final String[] columnsTypes) {
		Database database = databaseExplorer.get(dbName);
		ListMultimap<String, Object> returnedData = database
				.withinSession(new SessionUnit<ListMultimap<String, Object>>() {
					@Override
					public ListMultimap<String, Object> doWork(
							DatabaseSession session) throws Exception {

						log.debug("Query returned from DB: {}", query);
						SQLQuery sql = session.hibernateSession()
								.createSQLQuery(query);
						sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

						for (int i = 0; i < columns.length; i++) {
							addScalar(sql, columns[i], columnsTypes[i]);
						}

						if (queryParams != null) {
							for (int i = 0; i < queryParams.length; i++) {
								sql.setParameter(i, queryParams[i]);
							}
						}

						ListMultimap<String, Object> data = DataConverter
								.convertMapListToMultimap(sql.list());
						log.debug("Data returned from DB: {}", data);
						return data;
					}
				});
		return returnedData;
	}

	/**
	 * Selects the pm_dbqueries record whose query_name equals the key. Spring's Assert.notNull
	 * throws IllegalArgumentException with the given message when there is no record or its query
	 * column is null.
	 */
	private String getQueryFromDB(DatabaseSession session,
				String queryKey) {
		Record record = session.select()
		.from("pm_dbqueries")
		.where(Conditions.eq("query_name", queryKey))
				.uniqueRecord();
		Assert.notNull(record, "Could not find query under specified key.");
		String query = (String) record.getData().get("query");
		Assert.notNull(query, "Could not find query under specified key.");
		return query;
	}

	/**
	 * Matches the type name exactly and case-sensitively: "float" maps to DOUBLE, "integer" to
	 * LONG, and both "date" and "datetime" to DATE. "Unknown" and any unlisted name throw, each
	 * with its own message.
	 */
	private void addScalar(SQLQuery sql, String columnName, String columnType)
				throws Exception {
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
	 * Lists every record of the given table, ordered by the fixed column wartosc_faktury, so the
	 * table must have that column.
	 */
	public List<Record> getAllRecordsFromChosenTable(String dbName,
				final String tableName) {
		Database database = databaseExplorer.get(dbName);
		List<Record> returnedData = database
				.withinSession(new SessionUnit<List<Record>>() {
					@Override
					public List<Record> doWork(DatabaseSession session)
							throws Exception {
						Order order = new Order("wartosc_faktury");
						List<Record> records = session.select()
								.from(tableName).addOrder(order).list();
						return records;
					}
				});
		return returnedData;
	}

	/**
	 * Lists the pm_cust_proformy records whose nr_erp equals the given number.
	 */
	public List<Record> getProformData(String dbName,
				final String contractorERPNo) {
		Database database = databaseExplorer.get(dbName);
		List<Record> returnedData = database
				.withinSession(new SessionUnit<List<Record>>() {
					@Override
					public List<Record> doWork(DatabaseSession session)
							throws Exception {
						Condition condition = Conditions.eq("nr_erp",
								contractorERPNo);
						List<Record> data = session.select()
								.from("pm_cust_proformy").where(condition).list();
						log.debug("Data returned from DB: {}", data);
						return data;
					}
				});
		return returnedData;
	}

	/**
	 * Queries one typed column and returns its values in row order. Example: column "amount" with
	 * type "float" declares a DOUBLE scalar and returns a Double[]. Guava's get gives an empty
	 * list for an absent key, so no rows yield an empty array for the array-building types.
	 */
	public Object[] getColumnFromTable(String dbName, String tableName,
				String query, Object[] queryParams, String column,
				String columnType) {

		String[] columns = { column };
		String[] columnsTypes = { columnType };

		ListMultimap<String, Object> data = getRecordsReturnedByQuery(dbName,
				tableName, query, queryParams, columns, columnsTypes);

		return convertColumnToArray(data.get(column), columnType);
	}

	/**
	 * The cast chosen follows the same type names as addScalar. For "date" and "datetime" each
	 * date value is converted to a LocalDate for that day.
	 */
	private Object[] convertColumnToArray(List<Object> list, String columnType) {

		if (columnType.equals("string")) {
			// toArray into a typed array throws ArrayStoreException if an element is not of that
			// type; the STRING scalar declared for this name gives Strings.
			return list.toArray(new String[list.size()]);
		} else if (columnType.equals("float")) {
			// The matching scalar declared "float" columns as DOUBLE, so the elements are Doubles.
			return list.toArray(new Double[list.size()]);
		} else if (columnType.equals("integer")) {
			// The "integer" scalar yields Longs, which are narrowed with intValue while nulls are
			// kept. Example: 7L becomes 7, but 3000000000L wraps to -1294967296.
			Integer[] data = new Integer[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Number value = (Number) list.get(i);
				data[i] = value == null ? null : Integer.valueOf(value.intValue());
			}
			return data;
		} else if (columnType.equals("date")) {
			LocalDate[] dates = new LocalDate[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// Joda builds the day from the value through its converters, and a null entry
				// becomes the current date.
				LocalDate date = new LocalDate(list.get(i));
				dates[i] = date;
			}
			return dates;
		} else if (columnType.equals("datetime")) {
			LocalDate[] dates = new LocalDate[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// The time of day is dropped, so a "datetime" column gives the same day-only
				// values as "date".
				LocalDate date = new LocalDate(list.get(i));
				dates[i] = date;
			}
			return dates;
		} else if (columnType.equals("time")) {
			// For "time", "binary" and any unlisted name the method returns null instead of an
			// array.
			return null;
		} else if (columnType.equals("boolean")) {
			Boolean[] data = new Boolean[list.size()];
			for (int i = 0; i < list.size(); i++) {
				// The BOOLEAN scalar gives Booleans, so a plain cast keeps nulls.
				data[i] = (Boolean) list.get(i);
			}
			return data;
		} else if (columnType.equals("binary")) {
			return null;
		}
		return null;
	}
}

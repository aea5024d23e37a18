package com.valdador.cuf.common.db;

import com.valdador.cuf.common.db.filters.QueryFilter;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.type.Type;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Configuration of a query run on a database alias: either the SQL itself or the key under which
 * it is stored, its positional parameters, filters and the range of rows to return.
 */
@Getter
@Builder
@ToString
public class DBQueryConfig {

	/**
	 * Name of the database alias the query is run on.
	 */
	private String dbName;

	/**
	 * Key of the stored query; used when no query is given.
	 */
	private String queryKey;

	/**
	 * SQL of the query; when set, it is used instead of the stored query.
	 */
	private String query;

	/**
	 * Table holding the stored queries (columns query_name and query); when empty, the query is
	 * read from the stored queries of the system database.
	 */
	private String queryTable;

	/**
	 * Conditions added to the query, joined with AND.
	 */
	@Builder.Default
	private List<QueryFilter> filters = new ArrayList<QueryFilter>();

	/**
	 * Values of the '?' parameters, in order.
	 */
	private Object[] queryParams;

	/**
	 * Hibernate types of the parameters, at the same indexes as the values.
	 */
	private Type[] queryParamsTypes;

	/**
	 * Index of the first row returned.
	 */
	private int first;

	/**
	 * Largest number of rows returned; 0 means all.
	 */
	private int max;
}

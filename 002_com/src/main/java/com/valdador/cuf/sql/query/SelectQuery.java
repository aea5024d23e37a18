package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlTypes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A native select with the columns it returns (in order, with their types) and the query that
 * counts all its rows.
 */
public class SelectQuery {

	private String query;
	private String countQuery;
	private final Map<String, SqlTypes> scalars = new LinkedHashMap<>();

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getCountQuery() {
		return countQuery;
	}

	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	public void addScalar(String column, SqlTypes type) {
		scalars.put(column, type);
	}

	public Map<String, SqlTypes> getScalars() {
		return scalars;
	}
}

/*
 * Collects IndexFilter objects for a process search; equality and inequality filters are built by
 * a subclass chosen for the main database type, because each database needs nulls, dates or
 * booleans encoded differently. Callers get a builder from getProperIndexFiltersBuilder, add
 * filters, then read the collected list through the Lombok-generated getter.
 */
package com.valdador.cuf.common.db.utils;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.workflow.process.search.IndexFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public abstract class IndexFiltersBuilder {

	protected List<IndexFilter> filters;

	/**
	 * Starts with an empty mutable list so addFilter and the subclasses can append without null
	 * checks.
	 */
	public IndexFiltersBuilder() {
		this.setFilters(new ArrayList<>());
	}

	/**
	 * Reads the main database type on every call; any type other than MSSQL, Oracle or PostgreSQL
	 * throws IllegalArgumentException.
	 */
	public static IndexFiltersBuilder getProperIndexFiltersBuilder() {
		MainDBInfo.DBType dbType = MainDBInfo.getMainDBType();
		switch (dbType) {
		case MSSQL:
			return new MSSQLIndexFiltersBuilder();
		case ORACLE:
			return new OracleIndexFiltersBuilder();
		case POSTGRESQL:
			return new PostgreSQLIndexFiltersBuilder();
		default:
			throw new IllegalArgumentException("Unsupported database type.");
		}
	}

	public void addFilter(IndexFilter filter) {
		this.filters.add(filter);
	}

	public abstract void addEqualFilter(String idx, Object value, Type<?> type);

	public abstract void addNotEqualFilter(String idx, Object value, Type<?> type);
}

/*
 * Builds filters for PostgreSQL indexes. Null dates are compared with an empty string, other nulls
 * become ISNULL or NOTNULL tests, and non-null values are passed through unchanged with EQ or
 * NOTEQ.
 */
package com.valdador.cuf.common.db.utils;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

public class PostgreSQLIndexFiltersBuilder extends IndexFiltersBuilder {

	@Override
	public void addEqualFilter(String idx, Object value, Type<?> type) {
		if (value == null) {
			if (type == Types.DATE) {
				this.filters.add(new SimpleIndexFilter(idx, "", FilterOperator.EQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, null, FilterOperator.ISNULL));
			}
		} else {
			// Unlike the SQL Server builder, this one does not turn Boolean values into 1 or 0.
			this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.EQ));
		}
	}

	@Override
	public void addNotEqualFilter(String idx, Object value, Type<?> type) {
		if (value == null) {
			if (type == Types.DATE) {
				this.filters.add(new SimpleIndexFilter(idx, "", FilterOperator.NOTEQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, null, FilterOperator.NOTNULL));
			}
		} else {
			this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.NOTEQ));
		}
	}
}

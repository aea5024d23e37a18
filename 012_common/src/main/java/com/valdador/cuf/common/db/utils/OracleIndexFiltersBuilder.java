/*
 * Builds filters for Oracle indexes and ignores the type argument. A null value gives an ISNULL or
 * NOTNULL test, and any other value gets a plain EQ or NOTEQ comparison, with Booleans and dates
 * passed through unconverted.
 */
package com.valdador.cuf.common.db.utils;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

public class OracleIndexFiltersBuilder extends IndexFiltersBuilder {

	@Override
	public void addEqualFilter(String idx, Object value, Type<?> type) {
		if (value == null) {
			this.filters.add(new SimpleIndexFilter(idx, "", FilterOperator.ISNULL));
		} else {
			this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.EQ));
		}
	}

	@Override
	public void addNotEqualFilter(String idx, Object value, Type<?> type) {
		if (value == null) {
			this.filters.add(new SimpleIndexFilter(idx, null, FilterOperator.NOTNULL));
		} else {
			this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.NOTEQ));
		}
	}

}

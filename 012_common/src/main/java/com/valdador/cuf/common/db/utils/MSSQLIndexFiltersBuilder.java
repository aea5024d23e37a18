/*
 * Builds equality and inequality filters for SQL Server indexes. A null value becomes an
 * empty-string comparison for dates and an ISNULL or NOTNULL test for other types, and a Boolean
 * value is stored as the integer 1 or 0.
 */
package com.valdador.cuf.common.db.utils;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

public class MSSQLIndexFiltersBuilder extends IndexFiltersBuilder {

	@Override
	public void addEqualFilter(String idx, Object value, Type<?> type) {

		if (value == null) {
			if (type == Types.DATE) {
				// Null dates are compared against an empty string with EQ instead of being tested
				// with ISNULL.
				this.filters.add(new SimpleIndexFilter(idx, "", FilterOperator.EQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, null, FilterOperator.ISNULL));
			}
		} else {
			if (type == Types.BOOLEAN) {
				// Any value whose text equals true, ignoring case, maps to 1 and everything else
				// to 0: Boolean.TRUE or the string TRUE gives 1, while the string yes gives 0.
				this.filters.add(new SimpleIndexFilter(idx, (value.toString().equalsIgnoreCase("true")) ? 1 : 0,
						FilterOperator.EQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.EQ));
			}
		}
	}

	@Override
	public void addNotEqualFilter(String idx, Object value, Type<?> type) {

		// Nulls are handled the same way as in addEqualFilter. Booleans are converted to 1/0 the
		// same way as in addEqualFilter.
		if (value == null) {
			if (type == Types.DATE) {
				this.filters.add(new SimpleIndexFilter(idx, "", FilterOperator.NOTEQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, null, FilterOperator.NOTNULL));
			}
		} else {
			if (type == Types.BOOLEAN) {
				this.filters.add(new SimpleIndexFilter(idx, (value.toString().equalsIgnoreCase("true")) ? 1 : 0,
						FilterOperator.NOTEQ));
			} else {
				this.filters.add(new SimpleIndexFilter(idx, value, FilterOperator.NOTEQ));
			}
		}
	}
}

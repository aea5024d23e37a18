package com.valdador.cuf.common.db.filters;

/**
 * Condition that narrows down the rows returned by a query.
 */
public interface QueryFilter {

	/**
	 * @return SQL condition on the columns returned by the query, e.g. "amount > 100"
	 */
	String getFilter();
}

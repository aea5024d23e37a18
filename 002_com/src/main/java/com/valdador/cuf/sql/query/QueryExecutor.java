package com.valdador.cuf.sql.query;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

/**
 * Runs native selects; rows are column-to-value maps keyed by the query's scalars.
 */
public interface QueryExecutor {

	List<Map<String, Object>> list(SelectQuery query);

	/**
	 * One page of rows, with the total from the count query.
	 */
	CountedResult<Map<String, Object>> list(SelectQuery query, int start, int limit);
}

package com.valdador.cuf.common.db.schemas;

import lombok.Data;

/**
 * Request to execute a stored query (JSON body sent by the form scripts).
 */
@Data
public class QueryDefinition {

	/**
	 * Name of the database alias.
	 */
	private String dbName;

	/**
	 * Name of the stored query.
	 */
	private String queryId;

	/**
	 * Values of the '?' parameters of the query, in order.
	 */
	private Object[] queryParams;
}

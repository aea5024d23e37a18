package com.valdador.cuf.common.db.schemas;

import lombok.Data;

/**
 * Request for one page of rows returned by a stored query (JSON body sent by the form scripts).
 */
@Data
public class DataFromDBDefinition {

	/**
	 * Name of the database alias.
	 */
	private String dbName;

	/**
	 * Index of the first row of the page.
	 */
	private int start;

	/**
	 * Number of rows on the page.
	 */
	private int limit;

	/**
	 * Key of the stored query.
	 */
	private String queryKey;

	/**
	 * Values of the query parameters, as text.
	 */
	private String[] queryParameters;

	/**
	 * Types of the query parameters (string, integer, float, date), at the same indexes as the
	 * values.
	 */
	private String[] queryParametersTypes;

	/**
	 * Columns returned by the query.
	 */
	private String[] columnNames;

	/**
	 * Types of the returned columns, at the same indexes as the names.
	 */
	private String[] columnTypes;
}

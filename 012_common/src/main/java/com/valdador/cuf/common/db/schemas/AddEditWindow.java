package com.valdador.cuf.common.db.schemas;

import lombok.Builder;
import lombok.Getter;

/**
 * Window shown by the form script to add or update a database record with a stored query.
 */
@Getter
@Builder
public class AddEditWindow {

	/**
	 * Name of the database alias.
	 */
	private String dbName;

	/**
	 * Name of the stored query run when the main button is pressed.
	 */
	private String query;

	/**
	 * Parameters of the query and their types (string, integer, float, date).
	 */
	private String[] queryParams;
	private String[] queryParamsTypes;

	private String windowName;

	/**
	 * Question shown in the window.
	 */
	private String question;

	private String mainButtonName;
	private String forwardButtonName;
	private String cancelButtonName;
}

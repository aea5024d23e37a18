/*
 * Checked exception thrown by ConstraintValidation, whose message is "Invalid constraint: "
 * followed by the rejected text.
 */
package com.valdador.cuf.common.db.datachooser.utils;

public class ConstraintValidationException extends Exception {

	private static final long serialVersionUID = -1844210855528607413L;

	public ConstraintValidationException(String constraint) {
		super(new StringBuilder("Invalid constraint: ").append(constraint).toString());
	}

}

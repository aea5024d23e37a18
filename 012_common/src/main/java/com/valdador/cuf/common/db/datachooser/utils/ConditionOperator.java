package com.valdador.cuf.common.db.datachooser.utils;

/**
 * Comparison operators allowed in constraints of the form "column operator value".
 */
public enum ConditionOperator {

	EQ("="),
	NOTEQ("!="),
	GT(">"),
	LT("<"),
	GE(">="),
	LE("<=");

	private final String token;

	private ConditionOperator(String token) {
		this.token = token;
	}

	/**
	 * Returns the operator written as the given token.
	 * 
	 * @param token operator as written in a constraint, e.g. "&gt;="
	 * @return the operator, or null when the token is not a known operator
	 */
	public static ConditionOperator getOperator(String token) {
		for (ConditionOperator operator : values()) {
			if (operator.token.equals(token)) {
				return operator;
			}
		}
		return null;
	}
}

package com.valdador.cuf.archive.verification;

/**
 * A comparison of the number of documents found with the number required.
 */
public interface ConditionType {

	boolean checkCondition(int found, int required);

	/** The comparison in words, as the verification message says it. */
	String getText();
}

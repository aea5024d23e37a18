/*
 * Checks constraint strings before ConditionGenerator parses them. Each non-blank entry must split
 * into exactly three space-separated parts, and ConditionOperator must recognise the middle part.
 * The first entry that fails throws ConstraintValidationException.
 */
package com.valdador.cuf.common.db.datachooser.utils;

import org.springframework.util.StringUtils;

public class ConstraintValidation {

	/**
	 * Accepts any number of arrays and skips null arrays.
	 */
	public static void validateConstraints(String[]... constraints) throws ConstraintValidationException {
		for (String[] constraintArray : constraints) {
			if (constraintArray != null) {
				for (String constraint : constraintArray) {
					if (!isConstraintValid(constraint)) {
						throw new ConstraintValidationException(constraint);
					}
				}
			}
		}
	}

	private static boolean isConstraintValid(String constraint) {
		boolean constraintValid = true;
		// Blank or null constraints count as valid, matching ConditionGenerator skipping blank
		// entries.
		if (StringUtils.hasText(constraint)) {
			String[] constraintComponents = constraint.split(" ");
			// Splitting on a single space turns a doubled space, as in "a  b c", into an empty
			// part and four parts, so such an entry is rejected.
			if (constraintComponents.length != 3) {
				constraintValid = false;
			} else if (!isOperatorValid(constraintComponents[1])) {
				constraintValid = false;
			}
		}
		return constraintValid;
	}

	private static boolean isOperatorValid(String operator) {
		boolean operatorValid = false;
		ConditionOperator condOperator = ConditionOperator.getOperator(operator);
		if (condOperator != null) {
			operatorValid = true;
		}
		return operatorValid;
	}

}

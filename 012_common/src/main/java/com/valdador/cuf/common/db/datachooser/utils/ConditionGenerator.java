/*
 * Builds one query Condition from two arrays of text constraints, each made of a column, an
 * operator and a value separated by single spaces. generateConditions joins the entries of the
 * first array with AND and the entries of the second with OR, then ANDs the two groups together.
 * Each entry is split, its operator is looked up through ConditionOperator, and its value is
 * either the literal text or the value of a workflow variable from the ActivityContextMap held
 * since construction.
 */
package com.valdador.cuf.common.db.datachooser.utils;

import com.valdador.dbexplorer.database.query.Condition;
import com.valdador.dbexplorer.database.query.Conditions;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class ConditionGenerator {

	private String[] andConstraints;
	private String[] orConstraints;
	private ActivityContextMap context;

	public ConditionGenerator(String[] andConstraints, String[] orConstraints, ActivityContextMap contextMap) {
		this.andConstraints = andConstraints;
		this.orConstraints = orConstraints;
		context = contextMap;
	}

	/**
	 * With both groups the result is (and-group) AND (or-group). With one group it is that group
	 * alone, and with neither it is null, so callers must accept a missing condition.
	 */
	public Condition generateConditions() {
		Condition finalConditions = null;
		Condition andConditions = generateAndOrOrConditions(true, andConstraints);
		Condition orConditions = generateAndOrOrConditions(false, orConstraints);
		if (andConditions != null && orConditions != null) {
			finalConditions = Conditions.and(andConditions, orConditions);
		} else if (andConditions != null) {
			finalConditions = andConditions;
		} else {
			finalConditions = orConditions;
		}
		return finalConditions;
	}

	/**
	 * Returns null when the array is null, empty or holds only blank entries, which lets
	 * generateConditions drop that group.
	 */
	private Condition generateAndOrOrConditions(boolean and, String[] constraints) {
		Condition conditions = null;
		Condition[] conditionsArray = null;
		// Blank entries are skipped; only entries with text reach generateCondition.
		if (constraints != null && constraints.length > 0) {
			List<Condition> conditionList = new ArrayList<Condition>();
			for (int i = 0; i < constraints.length; i++) {
				if (StringUtils.hasText(constraints[i])) {
					conditionList.add(generateCondition(constraints[i]));
				}
			}
			if (!conditionList.isEmpty()) {
				conditionsArray = conditionList.toArray(new Condition[conditionList.size()]);
				if (and) {
					conditions = Conditions.and(conditionsArray);
				} else {
					conditions = Conditions.or(conditionsArray);
				}
			}
		}
		return conditions;
	}

	private Condition generateCondition(String constraint) {
		// Expects exactly three parts, the shape ConstraintValidation checks. For "amount op
		// @limit" the column is "amount", "op" goes to getOperator and the value comes from
		// variable "limit". Fewer parts throw ArrayIndexOutOfBoundsException, and any parts after
		// the third are ignored.
		String[] constraintParts = constraint.split(" ");
		String dbColumn = constraintParts[0];
		ConditionOperator operator = ConditionOperator.getOperator(constraintParts[1]);
		Object value = getValue(constraintParts[2]);
		Condition condition = getFinalCondition(dbColumn, operator, value);
		return condition;
	}

	private Condition getFinalCondition(String dbColumn, ConditionOperator operator, Object value) {
		Condition condition = null;
		if (operator == ConditionOperator.EQ) {
			condition = Conditions.eq(dbColumn, value);
		} else if (operator == ConditionOperator.NOTEQ) {
			// Not-equal has no builder of its own here, so it is built as the negation of an
			// equality condition.
			condition = Conditions.not(Conditions.eq(dbColumn, value));
		} else if (operator == ConditionOperator.GT) {
			condition = Conditions.gt(dbColumn, value);
		} else if (operator == ConditionOperator.LT) {
			condition = Conditions.lt(dbColumn, value);
		} else if (operator == ConditionOperator.GE) {
			condition = Conditions.ge(dbColumn, value);
		} else if (operator == ConditionOperator.LE) {
			condition = Conditions.le(dbColumn, value);
		}
		return condition;
	}

	private Object getValue(String part) {
		Object value = "";
		// A leading "@" makes the part a variable reference; the first character is dropped and the rest
		// is the variable id, so "@amount" reads variable "amount". A missing variable makes
		// getVariable's result null and this line throws.
		if (part.startsWith("@")) {
			Variable variable = context.getVariable(part.substring(1, part.length()));
			value = variable.getValue();
		} else {
			// Literal values stay as strings, so only variable references can supply values of
			// other types.
			value = part;
		}
		return value;
	}
}

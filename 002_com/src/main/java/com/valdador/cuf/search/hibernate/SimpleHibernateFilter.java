/*
 * Turns one property, operator and value into a Hibernate criterion. The operator is matched after
 * upper-casing, so "le" and "LE" mean the same.
 */
package com.valdador.cuf.search.hibernate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * One condition on a property: EQ, NOTEQ, LT, LE, GT, GE, LIKE (case-insensitive, anywhere),
 * ISNULL or NOTNULL.
 */
public class SimpleHibernateFilter extends HibernateQueryFilter {

	/**
	 * False marks this class for the JSON type handling of the group property.
	 */
	private Boolean group = false;
	private String property;
	private String operator = "EQ";
	private Object value;

	@Override
	public Criterion buildCriterion() {
		switch (operator.toUpperCase()) {
		case "NOTEQ":
			return Restrictions.ne(property, value);
		case "LT":
			return Restrictions.lt(property, value);
		case "LE":
			return Restrictions.le(property, value);
		case "GT":
			return Restrictions.gt(property, value);
		case "GE":
			return Restrictions.ge(property, value);
		case "LIKE":
			// The value is turned into text and matched anywhere regardless of case, so the value
			// "ab" on the property symbol matches "XAbY".
			return Restrictions.ilike(property, String.valueOf(value), MatchMode.ANYWHERE);
		case "ISNULL":
			// Both null checks ignore the value.
			return Restrictions.isNull(property);
		case "NOTNULL":
			return Restrictions.isNotNull(property);
		default:
			// EQ and any operator not listed, for example "BETWEEN", fall back to equality.
			return Restrictions.eq(property, value);
		}
	}

	public Boolean getGroup() {
		return group;
	}

	public void setGroup(Boolean group) {
		this.group = group;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}

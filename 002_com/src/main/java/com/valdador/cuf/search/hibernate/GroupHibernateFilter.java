/*
 * Builds one Hibernate junction from the nested filters by calling buildCriterion on each, so
 * groups can nest inside groups.
 */
package com.valdador.cuf.search.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters joined with AND (the default) or OR.
 */
public class GroupHibernateFilter extends HibernateQueryFilter {

	/**
	 * Defaults to true, the value of the group property by which the JSON type handling tells this
	 * class from a single filter.
	 */
	private Boolean group = true;
	private String operator = "AND";
	private List<HibernateQueryFilter> filters = new ArrayList<>();

	@Override
	public Junction buildCriterion() {
		// Any operator other than OR in any case, null included, gives a conjunction.
		Junction junction = "OR".equalsIgnoreCase(operator) ? Restrictions.disjunction() : Restrictions.conjunction();
		for (HibernateQueryFilter filter : filters) {
			junction.add(filter.buildCriterion());
		}
		return junction;
	}

	public Boolean getGroup() {
		return group;
	}

	public void setGroup(Boolean group) {
		this.group = group;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public List<HibernateQueryFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<HibernateQueryFilter> filters) {
		this.filters = filters;
	}
}

package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on a mapped class as a client sends it: the class, filters (all must hold), sorters and
 * the page (start, limit; all rows without a limit).
 */
public class HibernateQueryDefinition {

	private Class<?> type;
	private List<HibernateQueryFilter> filters = new ArrayList<>();
	private List<Sorter> sorters = new ArrayList<>();
	private Integer start;
	private Integer limit;

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public List<HibernateQueryFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<HibernateQueryFilter> filters) {
		this.filters = filters;
	}

	public List<Sorter> getSorters() {
		return sorters;
	}

	public void setSorters(List<Sorter> sorters) {
		this.sorters = sorters;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}
}

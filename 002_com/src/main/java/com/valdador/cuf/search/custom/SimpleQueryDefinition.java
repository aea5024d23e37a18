package com.valdador.cuf.search.custom;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a client asks a simple data finder for: filters (property-to-value maps, as the finder
 * reads them), sorters and the page.
 */
public class SimpleQueryDefinition {

	private List<Map<String, Object>> filters = new ArrayList<>();
	private List<Sorter> sorters = new ArrayList<>();
	private Integer start;
	private Integer limit;

	public List<Map<String, Object>> getFilters() {
		return filters;
	}

	public void setFilters(List<Map<String, Object>> filters) {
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

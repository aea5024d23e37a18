package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

/**
 * Runs client-defined queries on mapped classes.
 */
public interface HibernateFinder {

	List<?> find(HibernateQueryDefinition query);

	/**
	 * One page of the results with the count of all of them.
	 */
	@SuppressWarnings("rawtypes")
	CountedResult findCounted(HibernateQueryDefinition query);
}

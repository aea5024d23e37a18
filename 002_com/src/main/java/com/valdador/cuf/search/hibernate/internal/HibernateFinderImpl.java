/*
 * Runs a HibernateQueryDefinition through the Criteria API of the current session. filtered builds
 * the criteria with every filter added; find then adds sorters and paging and lists the rows;
 * findCounted runs a count and then the page. Each call happens in a read-only transaction, inside
 * which getCurrentSession is called.
 */
package com.valdador.cuf.search.hibernate.internal;

import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.search.hibernate.HibernateQueryFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class HibernateFinderImpl implements HibernateFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public List<?> find(HibernateQueryDefinition query) {
		Criteria criteria = filtered(query);
		for (Sorter sorter : query.getSorters()) {
			// Sorters apply in list order; only DESC sorts descending, and any other direction
			// sorts ascending.
			criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty()) : Order.asc(sorter.getProperty()));
		}
		// A null start or limit leaves that bound unset, so no paging applies.
		if (query.getStart() != null) {
			criteria.setFirstResult(query.getStart());
		}
		if (query.getLimit() != null) {
			criteria.setMaxResults(query.getLimit());
		}
		return criteria.list();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public CountedResult findCounted(HibernateQueryDefinition query) {
		// The count uses fresh criteria without sorters or paging. With start 20, limit 10 and 95
		// matching rows, the total is 95 and ten rows are returned.
		long total = ((Number) filtered(query).setProjection(Projections.rowCount()).uniqueResult()).longValue();
		return new CountedResult(total, find(query));
	}

	private Criteria filtered(HibernateQueryDefinition query) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(query.getType());
		for (HibernateQueryFilter filter : query.getFilters()) {
			criteria.add(filter.buildCriterion());
		}
		return criteria;
	}
}

/*
 * Runs native SQL selects and returns each row as a map from column alias to value. It uses the
 * factory's current session when one exists; otherwise it opens its own session and closes it
 * afterwards. The setSessionFactory setter must be called before any query runs. A paged call also
 * reports a total row count, taken from the query's count query when it has one.
 */
package com.valdador.cuf.hibernate;

import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;

/**
 * Runs native selects in a session of the given factory: the current one when there is one,
 * otherwise a session of its own.
 */
public class HibernateQueryExecutor implements QueryExecutor {

	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
	public List<Map<String, Object>> list(SelectQuery query) {
		// The unpaged form runs with no start or limit and drops the count.
		return run(query, null, null).getData();
	}

	@Override
	public CountedResult<Map<String, Object>> list(SelectQuery query, int start, int limit) {
		return run(query, start, limit);
	}

	@SuppressWarnings("unchecked")
	private CountedResult<Map<String, Object>> run(SelectQuery select, Integer start, Integer limit) {
		Session current = currentSession();
		// getCurrentSession throws when there is no bound session, and currentSession turns that
		// into null.
		Session session = current != null ? current : sessionFactory.openSession();
		try {
			SQLQuery query = session.createSQLQuery(select.getQuery());
			for (Map.Entry<String, SqlTypes> scalar : select.getScalars().entrySet()) {
				// Declared scalars fix each column's Hibernate type; columns with no declared
				// scalar do not appear in the rows.
				query.addScalar(scalar.getKey(), scalar.getValue().getHibernateType());
			}
			// Each row becomes a map keyed by column alias rather than an Object array.
			query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			// Paging applies only when a start is given, and the limit is used together with it.
			if (start != null) {
				query.setFirstResult(start);
				query.setMaxResults(limit);
			}
			List<Map<String, Object>> rows = query.list();
			// With no count query the total is just this page's size. For example, start 20 and
			// limit 10 give a total of at most 10, not the full count.
			long total = rows.size();
			if (select.getCountQuery() != null) {
				// The count query must return a single numeric value; it runs on the same session
				// as the select.
				total = ((Number) session.createSQLQuery(select.getCountQuery()).uniqueResult()).longValue();
			}
			return new CountedResult<>(total, rows);
		} finally {
			// Only a session opened here is closed; the current session belongs to whoever bound
			// it.
			if (current == null) {
				session.close();
			}
		}
	}

	private Session currentSession() {
		try {
			return sessionFactory.getCurrentSession();
		} catch (HibernateException noCurrentSession) {
			return null;
		}
	}
}

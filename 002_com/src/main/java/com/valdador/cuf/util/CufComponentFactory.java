package com.valdador.cuf.util;

import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.SessionFactory;

/**
 * Static access to the extension's components that work on the platform database.
 */
public class CufComponentFactory {

	public static QueryExecutor getQueryExecutor() {
		HibernateQueryExecutor executor = new HibernateQueryExecutor();
		executor.setSessionFactory(SpringContext.getBean(SessionFactory.class));
		return executor;
	}
}

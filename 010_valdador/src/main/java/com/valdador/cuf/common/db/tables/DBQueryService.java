/*
 * Loads and saves DBQuery entities through the Hibernate session of the current transaction, which
 * the class-level @Transactional opens around each public method.
 */
package com.valdador.cuf.common.db.tables;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DBQueryService {

	@Autowired
	private SessionFactory sessionFactory;
	
	public DBQuery getQuery(Long id) {
		return (DBQuery) sessionFactory.getCurrentSession().get(DBQuery.class, id);
	}
	
	public DBQuery getQueryByName(String name) {
		// Looks the entry up by its natural id property "name" rather than by primary key; load
		// returns null when no row matches.
		return (DBQuery) sessionFactory.getCurrentSession()
				.byNaturalId(DBQuery.class)
				.using("name", name)
				.load();
	}
	
	public void addQuery(DBQuery dbq) {
		
		sessionFactory.getCurrentSession().save(dbq);
	}
}

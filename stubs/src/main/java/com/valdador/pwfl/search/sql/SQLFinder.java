/* Stand-in for the workflow platform (see README): runs native SQL queries on the platform database, rows as column-to-value maps. */
package com.valdador.pwfl.search.sql;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SQLFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Runs the query in the current Hibernate session (outside a transaction, in a session of its
     * own). A null parameter is bound as text, a collection or array as a list.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> find(SQLBuilder builder) {
        Session current = null;
        try {
            current = sessionFactory.getCurrentSession();
        } catch (HibernateException noCurrentSession) {
            current = null;
        }
        Session session = current != null ? current : sessionFactory.openSession();
        try {
            SQLQuery query = session.createSQLQuery(builder.getQuery());
            for (Map.Entry<String, Type> scalar : builder.getScalars().entrySet()) {
                query.addScalar(scalar.getKey(), scalar.getValue());
            }
            for (Map.Entry<String, Object> parameter : builder.getParameters().entrySet()) {
                Object value = parameter.getValue();
                if (value == null) {
                    query.setParameter(parameter.getKey(), null, StandardBasicTypes.STRING);
                } else if (value instanceof Collection) {
                    query.setParameterList(parameter.getKey(), (Collection<?>) value);
                } else if (value instanceof Object[]) {
                    query.setParameterList(parameter.getKey(), (Object[]) value);
                } else {
                    query.setParameter(parameter.getKey(), value);
                }
            }
            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            return query.list();
        } finally {
            if (current == null) {
                session.close();
            }
        }
    }

    /**
     * One page of a native query's rows (column-to-value maps, or entities of returnType when it
     * is a mapped class), with the count of all its rows.
     */
    @SuppressWarnings("unchecked")
    public com.valdador.pwfl.search.CountedResult<Object> find(String sql, Class<?> returnType, Integer start, Integer limit) {
        Session current = null;
        try {
            current = sessionFactory.getCurrentSession();
        } catch (HibernateException noCurrentSession) {
            current = null;
        }
        Session session = current != null ? current : sessionFactory.openSession();
        try {
            long total = ((Number) session.createSQLQuery("SELECT count(*) FROM (" + sql + ") q").uniqueResult()).longValue();
            SQLQuery query = session.createSQLQuery(sql);
            if (returnType == null || Map.class.isAssignableFrom(returnType)) {
                query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            } else {
                query.addEntity(returnType);
            }
            if (start != null) {
                query.setFirstResult(start);
            }
            if (limit != null) {
                query.setMaxResults(limit);
            }
            return new com.valdador.pwfl.search.CountedResult<Object>(total, query.list());
        } finally {
            if (current == null) {
                session.close();
            }
        }
    }
}

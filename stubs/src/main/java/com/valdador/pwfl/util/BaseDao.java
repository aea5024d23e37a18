/* Stand-in for the workflow platform (see README): generic Hibernate data access for one entity type. */
package com.valdador.pwfl.util;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseDao<T, ID extends Serializable> {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    private final Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    protected Session session() {
        return sessionFactory.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public T get(ID id) {
        return (T) session().get(type, id);
    }

    @SuppressWarnings("unchecked")
    public List<T> getAll() {
        return session().createCriteria(type).list();
    }

    public void save(T entity) {
        session().save(entity);
    }

    @SuppressWarnings("unchecked")
    public T merge(T entity) {
        return (T) session().merge(entity);
    }

    public void delete(T entity) {
        session().delete(entity);
    }

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
        Criteria criteria = dc.getExecutableCriteria(session());
        if (start != null) {
            criteria.setFirstResult(start);
        }
        if (limit != null) {
            criteria.setMaxResults(limit);
        }
        return criteria.list();
    }

    public long count(DetachedCriteria dc) {
        return ((Number) dc.getExecutableCriteria(session()).setProjection(Projections.rowCount()).uniqueResult()).longValue();
    }
}

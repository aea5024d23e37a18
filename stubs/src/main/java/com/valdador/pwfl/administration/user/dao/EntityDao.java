/* Stand-in for the workflow platform (see README): data access for the user and structure entities, with the associations to load named by property path. */
package com.valdador.pwfl.administration.user.dao;

import com.valdador.pwfl.util.BaseDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;

public abstract class EntityDao<T> extends BaseDao<T, Long> {

    /** Runs the criteria and loads the given associations (e.g. "user", "higherPosition.user") of each result. */
    @SuppressWarnings("unchecked")
    public List<T> find(DetachedCriteria dc, String... fetch) {
        List<T> result = dc.getExecutableCriteria(session()).list();
        initialize(result, fetch);
        return result;
    }

    /** @return the only result of the criteria with the given associations loaded, or null */
    @SuppressWarnings("unchecked")
    public T findOne(DetachedCriteria dc, String... fetch) {
        T result = (T) dc.getExecutableCriteria(session()).uniqueResult();
        initialize(result, fetch);
        return result;
    }

    /** Runs an HQL query with named parameters given as name, value, name, value, ... */
    @SuppressWarnings("unchecked")
    protected <R> List<R> query(String hql, Object... parameters) {
        Query query = session().createQuery(hql);
        for (int i = 0; i < parameters.length; i += 2) {
            query.setParameter((String) parameters[i], parameters[i + 1]);
        }
        return query.list();
    }

    /** Loads the named associations of an entity or of every entity of a collection. */
    public void initialize(Object entities, String... fetch) {
        if (entities == null || fetch == null) {
            return;
        }
        for (String path : fetch) {
            initialize(entities, path.split("\\."), 0);
        }
    }

    private void initialize(Object value, String[] path, int index) {
        if (value == null) {
            return;
        }
        Hibernate.initialize(value);
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                initialize(element, path, index);
            }
            return;
        }
        if (index == path.length) {
            return;
        }
        Object entity = value instanceof HibernateProxy
                ? ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation() : value;
        ClassMetadata metadata = session().getSessionFactory().getClassMetadata(Hibernate.getClass(entity));
        initialize(metadata.getPropertyValue(entity, path[index]), path, index + 1);
    }
}

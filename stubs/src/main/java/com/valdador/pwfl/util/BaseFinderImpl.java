/* Stand-in for the workflow platform (see README): finder over a DAO: runs the DetachedCriteria it gets. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;

public abstract class BaseFinderImpl<T, ID extends Serializable, D extends BaseDao<T, ID>> {

    protected D dao;

    public List<T> findByCriteria(DetachedCriteria dc) {
        return dao.findByCriteria(dc, null, null);
    }

    protected CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination) {
        long total = dao.count(dc);
        dc.setProjection(null).setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
        return new CountedResult<T>(total, dao.findByCriteria(dc, pagination.getStart(), pagination.getLimit()));
    }
}

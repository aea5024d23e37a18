/*
 * Spring transactional service that stores data source declarations through its DAO. It turns each
 * declaration into a live DataSourceInstance with DataSourceEvaluator and caches the result by
 * declaration id in a Guava LoadingCache. Update and remove write to the DAO first and then drop
 * that id from the cache, so the next getDataSource call evaluates the new state. addDeclaration
 * does not touch the cache. Queries build Hibernate DetachedCriteria and pass them to the
 * BaseFinderImpl helpers findByCriteria and getCountedResult.
 */
package com.valdador.pwfl.datasource;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.Exceptions;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@Provides(DataSourceService.class)
public class DataSourceServiceImpl extends BaseFinderImpl<DataSourceDeclaration, String, DataSourceDeclarationDao>
        implements DataSourceService {

    @Autowired
    private DataSourceEvaluator evaluator;

    /**
     * Fills the dao field inherited from BaseFinderImpl, which the finder helpers and all DAO
     * calls here rely on.
     */
    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }

    /**
     * Built with no size or expiry limits, so an entry stays until updateDeclaration or
     * removeDeclaration invalidates its id. Guava rejects a null returned by load with an
     * exception instead of caching it.
     */
    private LoadingCache<String, DataSourceInstance> dataSourceCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, DataSourceInstance>() {
                @Override
                public DataSourceInstance load(String declarationId) {
                    return evaluator.call(getDeclaration(declarationId));
                }
            });

    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        // cache.get declares a checked ExecutionException, which goes through
        // Exceptions.sneakyThrows so this interface method declares nothing.
        return Exceptions.sneakyThrows(() -> dataSourceCache.get(declarationId));
    }

    @Override
    public void addDeclaration(DataSourceDeclaration declaration) {
        dao.save(declaration);
    }

    @Override
    public void updateDeclaration(DataSourceDeclaration declaration) {
        dao.merge(declaration);
        // Invalidating after the merge makes the next lookup load the merged declaration rather
        // than return the instance built from the old one.
        dataSourceCache.invalidate(declaration.getId());
    }

    @Override
    public void removeDeclaration(DataSourceDeclaration declaration) {
        dao.delete(declaration);
        dataSourceCache.invalidate(declaration.getId());
    }

    @Override
    public DataSourceDeclaration getDeclaration(String declarationId) {
        return dao.get(declarationId);
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations() {
        return dao.getAll();
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations(String type) {
        final DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        // Matches the declaration's type property exactly.
        dc.add(Restrictions.eq("type", type));
        return findByCriteria(dc);
    }

    public CountedResult<DataSourceDeclaration> getDeclarations(Pagination pagination) {
        return getDeclarations(null, pagination);
    }

    @Override
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        final DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);

        // A null filter adds no criterion, so every declaration is counted and paged.
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }

}

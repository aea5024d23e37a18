/* Stand-in for the workflow platform (see README): reading document classes from pm_docclasses. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentClassServiceImpl extends BaseFinderImpl<DocumentClass, Long, DocumentClassDao> implements DocumentClassService {

    @Autowired
    public DocumentClassServiceImpl(DocumentClassDao dao) {
        this.dao = dao;
    }

    private List<DocumentClass> find(DetachedCriteria criteria, String... fetch) {
        for (String join : fetch) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(criteria);
    }

    private static DocumentClass first(List<DocumentClass> classes) {
        return classes.isEmpty() ? null : classes.get(0);
    }

    @Override
    public DocumentClass get(Long id) {
        return dao.get(id);
    }

    @Override
    public DocumentClass get(Long id, String... fetch) {
        return first(find(DetachedCriteria.forClass(DocumentClass.class).add(Restrictions.idEq(id)), fetch));
    }

    @Override
    public DocumentClass getDocumentClass(String name) {
        return getDocumentClass(name, new String[0]);
    }

    @Override
    public DocumentClass getDocumentClass(String name, String... fetch) {
        return first(find(DetachedCriteria.forClass(DocumentClass.class)
                .add(Restrictions.eq("name", name))
                .addOrder(Order.asc("id")), fetch));
    }

    @Override
    public List<DocumentClass> getAll(String... fetch) {
        return find(DetachedCriteria.forClass(DocumentClass.class).addOrder(Order.asc("id")), fetch);
    }

    /** Counts the matches, then reads the page in the order of the pagination's sorter. */
    @Override
    public CountedResult<DocumentClass> getCountedResult(DetachedCriteria criteria, Pagination pagination) {
        long total = dao.count(criteria);
        criteria.setProjection(null).setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
        Sorter sorter = pagination.getSorter();
        if (sorter != null && sorter.getProperty() != null) {
            criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty()) : Order.asc(sorter.getProperty()));
        }
        return new CountedResult<DocumentClass>(total, dao.findByCriteria(criteria, pagination.getStart(), pagination.getLimit()));
    }

    @Override
    public String getDocumentClassTranslation(Long documentClassId, com.valdador.pwfl.translation.configElements.TranslatedFieldType field) {
        DocumentClass documentClass = get(documentClassId);
        if (documentClass == null) {
            return null;
        }
        return field == com.valdador.pwfl.translation.configElements.TranslatedFieldType.NAME ? documentClass.getName()
                : documentClass.getDescription();
    }
}

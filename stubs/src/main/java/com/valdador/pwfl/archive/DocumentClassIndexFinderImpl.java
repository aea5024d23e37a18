/* Stand-in for the workflow platform (see README): reading the indexes of a document class from pm_docclassindexes. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentClassIndexFinderImpl extends BaseFinderImpl<DocumentClassIndex, Long, DocumentClassIndexDao> implements DocumentClassIndexFinder {

    @Autowired
    public DocumentClassIndexFinderImpl(DocumentClassIndexDao dao) {
        this.dao = dao;
    }

    @Override
    public DocumentClassIndex get(Long indexId) {
        return dao.get(indexId);
    }

    /** In id order. */
    @Override
    public List<DocumentClassIndex> findByDocumentClass(Long documentClassId) {
        return findByDocumentClass(documentClassId, null);
    }

    @Override
    public List<DocumentClassIndex> findByDocumentClass(Long documentClassId, Sorter sorter) {
        DetachedCriteria criteria = DetachedCriteria.forClass(DocumentClassIndex.class)
                .add(Restrictions.eq("documentClass.id", documentClassId));
        if (sorter != null && sorter.getProperty() != null) {
            criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty()) : Order.asc(sorter.getProperty()));
        }
        criteria.addOrder(Order.asc("id"));
        return findByCriteria(criteria);
    }
}

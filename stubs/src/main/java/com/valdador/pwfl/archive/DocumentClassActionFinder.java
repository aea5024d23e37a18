/* Stand-in for the workflow platform (see README): finds the actions of document classes (pm_docclassactions). */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class DocumentClassActionFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The actions bound to the process definition for the event. */
    @SuppressWarnings("unchecked")
    public List<DocumentClassAction> findDocumentClassActionByProcessDefId(String processDefId, DocumentEventTypes eventType) {
        return sessionFactory.getCurrentSession().createCriteria(DocumentClassAction.class)
                .add(Restrictions.eq("processDefId", processDefId))
                .add(Restrictions.eq("eventType", eventType))
                .addOrder(Order.asc("id")).list();
    }

    /** The actions of the document class for the event that the platform's own handlers run (those with a handler type). */
    @SuppressWarnings("unchecked")
    public List<DocumentClassAction> findByType(Long documentClassId, DocumentEventTypes eventType) {
        return sessionFactory.getCurrentSession().createCriteria(DocumentClassAction.class)
                .add(Restrictions.eq("documentClass.id", documentClassId))
                .add(Restrictions.eq("eventType", eventType))
                .add(Restrictions.isNotNull("handlerType"))
                .addOrder(Order.asc("id")).list();
    }
}

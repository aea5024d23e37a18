/* Stand-in for the workflow platform (see README): runs the actions (pm_docclassactions) of a document's class for an archive event, in id order. */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;

@Service
@Transactional
public class DocumentClassActionServiceImpl implements DocumentClassActionService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    @SuppressWarnings("unchecked")
    public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) {
        List<DocumentClassAction> actions = sessionFactory.getCurrentSession().createCriteria(DocumentClassAction.class)
                .add(Restrictions.eq("documentClass.id", document.getDocumentClassId()))
                .add(Restrictions.eq("eventType", eventType))
                .add(Restrictions.isNull("handlerType"))
                .addOrder(Order.asc("id"))
                .list();
        for (DocumentClassAction action : actions) {
            handler(action).handle(document, eventType, processId, activityId);
        }
    }

    /** The stand-in's action handlers take no version flag: the actions run as for any document. */
    @Override
    public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId,
            Boolean savedAsNewVersion) {
        executeProcessActions(document, eventType, processId, activityId);
    }

    /** The action's handler class: its Spring bean if there is one, else a new autowired instance. */
    private DocumentClassActionHandler handler(DocumentClassAction action) {
        Class<?> type;
        try {
            type = ClassUtils.forName(action.getValue().trim(), ClassUtils.getDefaultClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Document class action " + action.getId() + ": no class " + action.getValue(), e);
        }
        if (!DocumentClassActionHandler.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Document class action " + action.getId() + ": " + type.getName()
                    + " is not a " + DocumentClassActionHandler.class.getSimpleName());
        }
        Map<String, ?> beans = applicationContext.getBeansOfType(type);
        if (!beans.isEmpty()) {
            return (DocumentClassActionHandler) beans.values().iterator().next();
        }
        return (DocumentClassActionHandler) applicationContext.getAutowireCapableBeanFactory().createBean(type);
    }

    @Override
    public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType) {
        executeProcessActions(document, eventType, null, null);
    }
}

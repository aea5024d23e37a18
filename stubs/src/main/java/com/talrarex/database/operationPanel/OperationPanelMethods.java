/* Stand-in for the workflow platform (see README): the users' operation panels and their elements. */
package com.talrarex.database.operationPanel;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class OperationPanelMethods {

    /** @return the user's first panel, or null */
    @SuppressWarnings("unchecked")
    public static OperationPanelTable getFirstOperationPanelForUser(String userName) {
        return HibernateUtil.inTransaction(session -> {
            List<OperationPanelTable> panels = session.createCriteria(OperationPanelTable.class)
                    .add(Restrictions.eq("userId", userName)).addOrder(Order.asc("id")).setMaxResults(1).list();
            return panels.isEmpty() ? null : panels.get(0);
        });
    }

    public static void addOperationPanel(String name, String description, String userName) {
        HibernateUtil.inTransaction(session -> session.save(new OperationPanelTable(name, description, userName)));
    }

    public static void changeOperationPanel(OperationPanelTable panel) {
        HibernateUtil.inTransaction(session -> session.merge(panel));
    }

    @SuppressWarnings("unchecked")
    public static List<OperationPanelParametersTable> getOperationPanelElements(Long panelId) {
        return HibernateUtil.inTransaction(session -> session.createCriteria(OperationPanelParametersTable.class)
                .add(Restrictions.eq("panelId", panelId)).addOrder(Order.asc("position")).addOrder(Order.asc("id")).list());
    }

    public static OperationPanelParametersTable getOperationPanelParameters(Long id) {
        return HibernateUtil.inTransaction(session -> (OperationPanelParametersTable) session.get(OperationPanelParametersTable.class, id));
    }

    public static void addOperationPanelParameters(Long panelId, String name, String type, String params, Boolean isCounted,
            Integer position) {
        HibernateUtil.inTransaction(session -> session.save(new OperationPanelParametersTable(panelId, name, type, params, isCounted,
                position)));
    }

    public static void changeOperationPanelParameters(OperationPanelParametersTable element) {
        HibernateUtil.inTransaction(session -> session.merge(element));
    }

    public static void deleteOperationPanelParameters(Long id) {
        HibernateUtil.inTransaction(session -> session.createQuery("DELETE FROM OperationPanelParametersTable WHERE id = :id")
                .setParameter("id", id).executeUpdate());
    }
}

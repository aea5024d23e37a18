/* Stand-in for the workflow platform (see README): finds notification configurations like an example (its
 * process definition and language). */
package com.talrarex.database.notifications;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class NotificationConfigurationDAO {

    @SuppressWarnings("unchecked")
    public static List<NotificationConfiguration> get(Session session, NotificationConfiguration example, int offset, int limit) {
        Criteria criteria = session.createCriteria(NotificationConfiguration.class).addOrder(Order.asc("id"));
        if (example.getProcessDefId() != null) {
            criteria.add(Restrictions.eq("processDefId", example.getProcessDefId()));
        }
        if (example.getLang() != null) {
            criteria.add(Restrictions.eq("lang", example.getLang()));
        }
        if (offset > 0) {
            criteria.setFirstResult(offset);
        }
        if (limit > 0) {
            criteria.setMaxResults(limit);
        }
        return criteria.list();
    }
}

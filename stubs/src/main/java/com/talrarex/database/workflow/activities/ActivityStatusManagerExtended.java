/* Stand-in for the workflow platform (see README): records and reads steps of activities' acceptance,
 * each in a transaction of its own. */
package com.talrarex.database.workflow.activities;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ActivityStatusManagerExtended {

    public static void addActivityStatus(String processId, String activityId, String userName, Date date, ActivityStatusType type,
            String stackTrace, Long duration, Boolean checkFormAccept) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            Transaction transaction = session.beginTransaction();
            session.save(new ActivityStatus(processId, activityId, userName, date, type, stackTrace, duration, checkFormAccept));
            transaction.commit();
        } finally {
            session.close();
        }
    }

    /** The activity's latest status, or null. */
    @SuppressWarnings("unchecked")
    public static ActivityStatus getActivityCurrentStatus(String processId, String activityId) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
            List<ActivityStatus> statuses = session.createCriteria(ActivityStatus.class)
                    .add(Restrictions.eq("processId", processId)).add(Restrictions.eq("activityId", activityId))
                    .addOrder(Order.desc("id")).setMaxResults(1).list();
            return statuses.isEmpty() ? null : statuses.get(0);
        } finally {
            session.close();
        }
    }
}

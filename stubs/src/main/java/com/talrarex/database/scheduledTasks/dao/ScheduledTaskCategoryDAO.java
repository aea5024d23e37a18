/* Stand-in for the workflow platform (see README): the categories of scheduled tasks. */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;

import java.util.List;

import org.hibernate.criterion.Restrictions;

public class ScheduledTaskCategoryDAO {

    public static ScheduledTaskCategory get(Long id) {
        return HibernateUtil.inTransaction(session -> (ScheduledTaskCategory) session.get(ScheduledTaskCategory.class, id));
    }

    /** @return the category of that name, or null */
    @SuppressWarnings("unchecked")
    public static ScheduledTaskCategory getByName(String name) {
        return HibernateUtil.inTransaction(session -> {
            List<ScheduledTaskCategory> found = session.createCriteria(ScheduledTaskCategory.class)
                    .add(Restrictions.eq("name", name)).setMaxResults(1).list();
            return found.isEmpty() ? null : found.get(0);
        });
    }

    public static void save(ScheduledTaskCategory category) {
        HibernateUtil.inTransaction(session -> session.save(category));
    }
}

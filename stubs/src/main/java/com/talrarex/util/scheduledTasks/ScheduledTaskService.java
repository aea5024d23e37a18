/* Stand-in for the workflow platform (see README): plans scheduled tasks; the stand-in scheduler
 * (ScheduledTaskScheduler) runs them when due. */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class ScheduledTaskService {

    public static void addScheduledTask(ScheduledTasksTable task) {
        HibernateUtil.inTransaction(session -> {
            for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
                parameter.setScheduled_task(task);
            }
            return session.save(task);
        });
    }
}

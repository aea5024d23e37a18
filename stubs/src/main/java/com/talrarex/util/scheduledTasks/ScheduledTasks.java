/* Stand-in for the workflow platform (see README): the planned tasks' timers. The stand-in runs no timers of its
 * own (the harness runs a task when asked); arming one makes the task active with its next run at its
 * first start when it has none. */
package com.talrarex.util.scheduledTasks;

import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class ScheduledTasks {

    public static void createScheduledTaskTimer(Long taskId) {
        if (new JdbcTemplate(DataSourceFactory.getDataSource()).update(
                "UPDATE pm_scheduledtasks SET active = TRUE, nextrun = coalesce(nextrun, firstrun) WHERE id = ?", taskId) == 0) {
            throw new IllegalArgumentException("No scheduled task " + taskId);
        }
    }
}

/* Stand-in for the workflow platform (see README): the planned tasks (pm_scheduledtasks, parameters in
 * pm_scheduledtaskparams). */
package com.talrarex.database.scheduledTasks;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Timestamp;
import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

public class ScheduledTasksMethods {

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    private static Timestamp time(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** Plans a task running the class's method (every period ms from the first start); returns its id. */
    public static Long addScheduledTask(String name, String description, boolean active, String className, String methodName,
            Date firstStart, Date nextRun, Date lastRun, Long period) {
        return jdbc().queryForObject("INSERT INTO pm_scheduledtasks (name, description, active, classname, methodname, firstrun, nextrun,"
                + " lastrun, period) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id", Long.class, name, description, active, className,
                methodName, time(firstStart), time(nextRun), time(lastRun), period == null ? 0L : period);
    }

    /** Adds the task's parameter of that position. */
    public static void addScheduledTaskParameter(Long taskId, int index, String type, String value) {
        jdbc().update("INSERT INTO pm_scheduledtaskparams (taskid, type, value, idx) VALUES (?, ?, ?, ?)", taskId, type, value, index);
    }

    public static void deleteScheduledTasksById(Long taskId) {
        jdbc().update("DELETE FROM pm_scheduledtaskparams WHERE taskid = ?", taskId);
        jdbc().update("DELETE FROM pm_scheduledtasks WHERE id = ?", taskId);
    }
}

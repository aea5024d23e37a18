/* Stand-in for the workflow platform (see README): the scheduler. It runs the active scheduled tasks
 * (pm_scheduledtasks) that are due: a new instance of the class (none for a static method), the
 * method called with the task's parameters converted to their types; then the next run is one
 * period later (none for period 0). A run is claimed in the database first, so that one process
 * runs it, and recorded in pm_scheduledtaskhistory (OK, or ERROR with the failure). It looks every
 * Shark.conf Scheduler.interval seconds (not at all when 0 or unset). */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.database.DataSourceFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.jdbc.core.JdbcTemplate;

public class ScheduledTaskScheduler {

    private static final Logger log = Logger.getLogger(ScheduledTaskScheduler.class);
    private static Timer timer;

    public static synchronized void start() {
        long interval = Long.parseLong(Shark.getInstance().getProperties().getProperty("Scheduler.interval", "0").trim());
        if (interval > 0 && timer == null) {
            timer = new Timer("scheduler", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        runDueTasks(new Date());
                    } catch (RuntimeException e) {
                        log.error("Scheduler run failed", e);
                    }
                }
            }, interval * 1000, interval * 1000);
        }
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** Runs the tasks due at the given time; returns the ids of those this process ran. */
    public static List<Long> runDueTasks(Date now) {
        List<Long> ran = new ArrayList<Long>();
        for (Map<String, Object> task : jdbc().queryForList("SELECT id, classname, methodname, nextrun, period FROM pm_scheduledtasks "
                + "WHERE active AND nextrun IS NOT NULL AND nextrun <= ? ORDER BY nextrun, id", new Timestamp(now.getTime()))) {
            Long id = ((Number) task.get("id")).longValue();
            Timestamp due = (Timestamp) task.get("nextrun");
            long period = ((Number) task.get("period")).longValue();
            Timestamp next = period > 0 ? new Timestamp(due.getTime() + period * Math.max(1, (now.getTime() - due.getTime()) / period + 1)) : null;
            if (jdbc().update("UPDATE pm_scheduledtasks SET nextrun = ?, lastrun = ? WHERE id = ? AND nextrun = ?", next,
                    new Timestamp(now.getTime()), id, due) == 0) {
                continue;
            }
            String status = "OK";
            String message = null;
            try {
                run((String) task.get("classname"), (String) task.get("methodname"), id);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("Scheduled task " + id + " failed", cause);
                status = "ERROR";
                message = String.valueOf(cause);
            }
            jdbc().update("INSERT INTO pm_scheduledtaskhistory (taskid, started, status, message) VALUES (?, ?, ?, ?)", id,
                    new Timestamp(now.getTime()), status, message);
            ran.add(id);
        }
        return ran;
    }

    private static void run(String className, String methodName, Long taskId) throws Exception {
        List<Map<String, Object>> parameters = jdbc().queryForList(
                "SELECT type, value FROM pm_scheduledtaskparams WHERE taskid = ? ORDER BY idx", taskId);
        Class<?> type = new PlusClassLoader().forName(className);
        Class<?>[] types = new Class<?>[parameters.size()];
        Object[] values = new Object[parameters.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = parameterType((String) parameters.get(i).get("type"));
            values[i] = convert((String) parameters.get(i).get("value"), types[i]);
        }
        Method method = type.getMethod(methodName, types);
        method.invoke(Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance(), values);
    }

    private static Class<?> parameterType(String name) throws ClassNotFoundException {
        switch (name) {
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "boolean":
                return boolean.class;
            case "double":
                return double.class;
            default:
                return new PlusClassLoader().forName(name);
        }
    }

    private static Object convert(String value, Class<?> type) {
        if (value == null || type == String.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        throw new IllegalArgumentException("A scheduled task parameter cannot be of type " + type.getName());
    }
}

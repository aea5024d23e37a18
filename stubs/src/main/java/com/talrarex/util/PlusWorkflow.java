/* Stand-in for the workflow platform (see README): application-wide start and stop. */
package com.talrarex.util;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class PlusWorkflow {

    private static final Logger log = Logger.getLogger(PlusWorkflow.class);
    private static ServletContext servletContext;

    /** The decimal separator numbers are shown with (Shark.conf's DecimalSeparator, by default ','), set at start. */
    public static char decimalSeparator = ',';

    public static void configure(ServletContext context) {
        servletContext = context;
        String separator = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("DecimalSeparator", ",");
        decimalSeparator = separator.isEmpty() ? ',' : separator.charAt(0);
        prepareActivityAcceptancePool(true);
        com.talrarex.util.scheduledTasks.ScheduledTaskScheduler.start();
        log.info("Workflow application configured: " + context.getContextPath());
    }

    public static void shutdown() {
        com.talrarex.util.scheduledTasks.ScheduledTaskScheduler.stop();
        prepareActivityAcceptancePool(false);
        log.info("Workflow application shut down");
        servletContext = null;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    /** Starts (or ends) the project's pool of threads that accept activities (WfActivityManager), when it is built. */
    private static void prepareActivityAcceptancePool(boolean start) {
        try {
            Class<?> manager = Class.forName("com.talrarex.enhydra.shark.WfActivityManager");
            manager.getMethod(start ? "prepareActivityAcceptancePool" : "terminateActivityAcceptancePool").invoke(null);
        } catch (ClassNotFoundException e) {
            // not part of the build
        } catch (ReflectiveOperationException e) {
            log.error("The activity acceptance pool could not be " + (start ? "started" : "ended"), e);
        }
    }
}

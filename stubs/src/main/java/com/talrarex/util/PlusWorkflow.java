/* Stand-in for the workflow platform (see README): application-wide start and stop. */
package com.talrarex.util;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class PlusWorkflow {

    private static final Logger log = Logger.getLogger(PlusWorkflow.class);
    private static ServletContext servletContext;

    public static void configure(ServletContext context) {
        servletContext = context;
        log.info("Workflow application configured: " + context.getContextPath());
    }

    public static void shutdown() {
        log.info("Workflow application shut down");
        servletContext = null;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }
}

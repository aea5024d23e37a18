/*
 * Ties application startup and shutdown to the servlet context lifecycle and passes HTTP session
 * events to SessionManager. Startup runs in this order: logging, then the upgrade check, then
 * Shark configured from the "Shark_Conf" init parameter, then the Spring context, then
 * PlusWorkflow, and finally the upgrader's system operations. Shutdown runs in the reverse
 * direction.
 */
package com.talrarex.listener;

import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.upgrade.PlusWorkflowUpgrader;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.enhydra.shark.Shark;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.util.Log4jWebConfigurer;

public class PlusWorkflowListener extends ContextLoaderListener implements HttpSessionListener {

    public void contextInitialized(ServletContextEvent event) {
            Log4jWebConfigurer.initLogging(event.getServletContext());
            PlusWorkflowUpgrader pwu = new PlusWorkflowUpgrader();
            pwu.checkUpgradeComplete();
            Shark.configure(event.getServletContext().getInitParameter("Shark_Conf"));
            initWebApplicationContext(event.getServletContext());
            PlusWorkflow.configure(event.getServletContext());
            pwu.executeSystemOperations();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
            // Logging is shut down last, so messages from the PlusWorkflow and Spring shutdown can
            // still be written.
            PlusWorkflow.shutdown();
            super.contextDestroyed(event);
            Log4jWebConfigurer.shutdownLogging(event.getServletContext());
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
            SessionManager.onCreate(event);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
             SessionManager.onDestroy(event);
    }
    
}

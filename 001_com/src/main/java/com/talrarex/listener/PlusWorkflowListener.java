/*
 * Runs the workflow web application's startup and shutdown with the servlet context, and hands
 * each session creation and destruction to SessionManager. Startup goes in a fixed order: logging,
 * the system upgrade against the Shark configuration file, Shark configuration, the Spring web
 * context, PlusWorkflow, and then the startup hooks looked up through SpringContext.
 */
package com.talrarex.listener;

import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.enhydra.shark.Shark;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.util.Log4jWebConfigurer;

public class PlusWorkflowListener extends ContextLoaderListener implements HttpSessionListener {

    public void contextInitialized(ServletContextEvent event) {
        try {
        	Log4jWebConfigurer.initLogging(event.getServletContext());
            String sharkConfPath = event.getServletContext().getInitParameter("Shark_Conf");
            File sharkConf = new File(sharkConfPath);
            // A relative Shark_Conf value is resolved inside the web application root, so
            // "conf/shark.conf" becomes the real path of "/conf/shark.conf"; an absolute path is
            // used as given.
            if (!sharkConf.isAbsolute()) {
            	sharkConf = new File(event.getServletContext().getRealPath("/" + sharkConfPath));
            }
            // The upgrader is given the same file that Shark.configure loads next, so the upgrade
            // runs before Shark reads it.
            SystemUpgrader.setSharkConfFilePath(sharkConf);
            SystemUpgrader upgrader = new SystemUpgrader();
            upgrader.upgrade();

            Shark.configure(sharkConf);
            
            initWebApplicationContext(event.getServletContext());
            
            PlusWorkflow.configure(event.getServletContext());
            
            HookRegistry hr = SpringContext.getBean(HookRegistry.class);
            hr.invoke(PlusworkflowStartupHook.class).startup();
            
        } catch (RuntimeException e){
        	LoggerFactory.getLogger(getClass()).error("", e);
            throw e;
        } catch (Error e){
        	LoggerFactory.getLogger(getClass()).error("", e);
            throw e;
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // PlusWorkflow stops before the Spring context closes, and logging shuts down last so the
        // earlier steps can still log.
        PlusWorkflow.shutdown();
        super.contextDestroyed(event);
        Log4jWebConfigurer.shutdownLogging(event.getServletContext());
    }

    public void sessionCreated(HttpSessionEvent event) {
        SessionManager.onCreate(event);
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        SessionManager.onDestroy(event);
    }
}

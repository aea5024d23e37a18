/* Stand-in for the workflow platform (see README): the variables of the activity being accepted; the one of the
 * current thread is reachable statically while the acceptance runs. */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;

import java.util.Map;

public class AcceptanceContext extends ActivityContextMap {

    private static final ThreadLocal<AcceptanceContext> current = new ThreadLocal<AcceptanceContext>();

    public AcceptanceContext(String processId, String activityId, Map<String, Object> variables) {
        super(processId, activityId, variables);
    }

    public static boolean isActive() {
        return current.get() != null;
    }

    public static AcceptanceContext current() {
        return current.get();
    }

    public static void activate(AcceptanceContext context) {
        current.set(context);
    }

    public static void deactivate() {
        current.remove();
    }
}

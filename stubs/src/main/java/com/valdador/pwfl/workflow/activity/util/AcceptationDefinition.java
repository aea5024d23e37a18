/* Stand-in for the workflow platform (see README): what accepting an activity takes: the activity, the user, the
 * button pressed and the variables to save. */
package com.valdador.pwfl.workflow.activity.util;

import java.util.Map;

public class AcceptationDefinition {

    private final String processId;
    private final String activityId;
    private final String userName;
    private final String buttonId;
    private Map<String, Object> context;

    public AcceptationDefinition(String processId, String activityId, String userName, String buttonId) {
        this(processId, activityId, userName, buttonId, null, false);
    }

    public AcceptationDefinition(String processId, String activityId, String userName, String buttonId, Map<String, Object> context) {
        this(processId, activityId, userName, buttonId, context, false);
    }

    /** @param validate unused by the stand-in: the form's validators are not run on acceptance */
    public AcceptationDefinition(String processId, String activityId, String userName, String buttonId,
            Map<String, Object> context, boolean validate) {
        this.processId = processId;
        this.activityId = activityId;
        this.userName = userName;
        this.buttonId = buttonId;
        this.context = context;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getUserName() {
        return userName;
    }

    public String getButtonId() {
        return buttonId;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /** The variables to save. */
    public void setContextMap(Map<String, Object> context) {
        this.context = context;
    }
}

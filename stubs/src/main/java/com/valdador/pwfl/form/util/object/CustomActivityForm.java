/* Stand-in for the workflow platform (see README): the form of an activity being accepted. */
package com.valdador.pwfl.form.util.object;

public class CustomActivityForm {

    private final String processId;
    private final String activityId;

    public CustomActivityForm(String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }
}

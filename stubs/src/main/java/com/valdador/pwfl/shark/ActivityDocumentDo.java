/* Stand-in for the workflow platform (see README): a document added in an activity, as the engine's data
 * layer stores it (its process and activity by the engine's ids and by their numeric object ids). */
package com.valdador.pwfl.shark;

public class ActivityDocumentDo {

    private String processId;
    private String activityId;
    private Long procId;
    private Long actId;

    public ActivityDocumentDo(String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public Long getProcId() {
        return procId;
    }

    public void setProcId(Long procId) {
        this.procId = procId;
    }

    public Long getActId() {
        return actId;
    }

    public void setActId(Long actId) {
        this.actId = actId;
    }
}

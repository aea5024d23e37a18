/* Stand-in for the workflow platform (see README): one step of a process's history: an activity, who did it,
 * when it began and ended, and its state. */
package com.valdador.pwfl.form.dto.history;

public class HistoryDto {

    private String activityId;
    private String activityName;
    private String userName;
    private Long started;
    private Long finished;
    private String state;

    public HistoryDto(String activityId, String activityName, String userName, Long started, Long finished, String state) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.userName = userName;
        this.started = started;
        this.finished = finished;
        this.state = state;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getUserName() {
        return userName;
    }

    public Long getStarted() {
        return started;
    }

    public Long getFinished() {
        return finished;
    }

    public String getState() {
        return state;
    }
}

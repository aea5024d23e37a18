/* Stand-in for the workflow platform (see README): the run of a scheduled task: its id and when it started. */
package com.valdador.pwfl.administration.scheduledtask;

public class ScheduledTaskInstanceInfo {

    private final String taskId;
    private final long startTime;

    public ScheduledTaskInstanceInfo(String taskId, long startTime) {
        this.taskId = taskId;
        this.startTime = startTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getStartTime() {
        return startTime;
    }
}

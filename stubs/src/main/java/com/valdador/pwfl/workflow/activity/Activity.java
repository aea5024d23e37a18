/* Stand-in for the workflow platform (see README): an activity (task) of a process. */
package com.valdador.pwfl.workflow.activity;

public interface Activity {

    String getActivityId();

    String getProcessId();

    String getName();

    String getActivityDefinitionId();

    String getState();

    String getResourceId();

    /** Whether a user opened (took) the activity: it is open and has its performer set. */
    default boolean isOpen() {
        return com.valdador.pwfl.workflow.process.ProcessState.isOpen(getState()) && getResourceId() != null;
    }

    /** The process the activity belongs to. */
    com.valdador.pwfl.workflow.process.ProcessEntity getProcess();

    /** When the activity began. */
    java.util.Date getCreatedTime();
}

/* Stand-in for the workflow platform (see README): a saved form value of an activity's variable set. */
package com.talrarex.database.variableSet;

public class VariableSetPrimaryKey {

    private final String processId;
    private final String activityId;
    private final String variableId;

    public VariableSetPrimaryKey(String processId, String activityId, String variableId) {
        this.processId = processId;
        this.activityId = activityId;
        this.variableId = variableId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getVariableId() {
        return variableId;
    }
}

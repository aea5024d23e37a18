/* Stand-in for the workflow platform (see README): the variables of the activity a component runs for. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.WorkflowContext;

import java.util.Map;

public class ActivityContextMap extends WorkflowContext {

    public ActivityContextMap(String processId, String activityId, Map<String, Object> variables) {
        super(processId, activityId, variables);
    }
}

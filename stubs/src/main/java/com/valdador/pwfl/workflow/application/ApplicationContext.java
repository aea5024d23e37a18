/* Stand-in for the workflow platform (see README): the variables of the activity an application runs for. */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;

import java.util.Map;

public class ApplicationContext extends ActivityContextMap {

    public ApplicationContext(String processId, String activityId, Map<String, Object> variables) {
        super(processId, activityId, variables);
    }
}

/* Stand-in for the workflow platform (see README): what a validator checks: the activity's process, activity and variables. */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.WorkflowContext;

import java.util.Map;

public class ValidationContext extends WorkflowContext {

    public ValidationContext(String processId, String activityId, Map<String, Object> variables) {
        super(processId, activityId, variables);
    }
}

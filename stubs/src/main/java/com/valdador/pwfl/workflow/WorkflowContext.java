/* Stand-in for the workflow platform (see README): the variables (id to value) of an activity, with the process
 * and activity they belong to. Variables read from it write back into it. */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.HashMap;
import java.util.Map;

public class WorkflowContext extends HashMap<String, Object> {

    private final String processId;
    private final String activityId;

    public WorkflowContext(String processId, String activityId, Map<String, Object> variables) {
        super(variables);
        this.processId = processId;
        this.activityId = activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    /** @return the variable of that id bound to this context, or null when the process has none */
    public Variable getVariable(String id) {
        return SpringContext.getBean(VariableFactory.class).createVariables(processId, activityId, this, false).get(id);
    }
}

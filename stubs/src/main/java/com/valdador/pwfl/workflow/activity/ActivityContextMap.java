/* Stand-in for the workflow platform (see README): the variables of the activity a component runs for. */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityContextMap extends WorkflowContext {

    /** @param variables the values by variable id (Variables give their values) */
    public ActivityContextMap(String processId, String activityId, Map<String, ?> variables) {
        super(processId, activityId, values(variables));
    }

    private static Map<String, Object> values(Map<String, ?> variables) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, ?> entry : variables.entrySet()) {
            values.put(entry.getKey(), entry.getValue() instanceof Variable ? ((Variable) entry.getValue()).getValue() : entry.getValue());
        }
        return values;
    }
}

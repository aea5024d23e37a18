/* Stand-in for the workflow platform (see README): makes the variables of a process bound to an activity context. */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableFactory {

    @Autowired
    private WorkflowEngine engine;

    /**
     * @param context the activity context the variables read and write
     * @param all unused by the stand-in: every variable of the process is made
     */
    public Map<String, Variable> createVariables(String processId, String activityId, Map<String, Object> context, boolean all) {
        Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
        for (ProcessDefinitionModel.DataField field : engine.getDefinitionOfProcess(processId).getDataFields().values()) {
            variables.put(field.getId(), new Variable(field.getId(), field.getName(), field.getType(), context));
        }
        return variables;
    }
}

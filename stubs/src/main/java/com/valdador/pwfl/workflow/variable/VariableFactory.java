/* Stand-in for the workflow platform (see README): makes the variables of a process bound to an activity context. */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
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

    /** Variables of the process over a copy of the given values (writing them does not change the given map). */
    public Map<String, Variable> createImmutableVariables(String processId, String activityId, Map<String, Object> context, boolean all) {
        return createVariables(processId, activityId, new LinkedHashMap<String, Object>(context), all);
    }

    /** Variables of a process definition of a package (not deployed: e.g. one being designed), over a copy of the values. */
    public Map<String, Variable> createImmutableVariables(Package pack, String processDefId, String activityDefId, Map<String, Object> context,
            boolean all) {
        Map<String, Object> values = new LinkedHashMap<String, Object>(context);
        Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
        for (DataField field : pack.getWorkflowProcess(processDefId).getDataFields()) {
            variables.put(field.getId(), new Variable(field.getId(), field.getId(),
                    Types.byName(field.getDataType().getDataTypes().getBasicType().getType()), values));
        }
        return variables;
    }
}

/* Stand-in for the workflow platform (see README): engine look-ups of a process by its id. */
package com.talrarex.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class SharkFunctions {

    public static WfProcess getWfProcess(SharkTransaction transaction, String processId) {
        String name = SpringContext.getBean(WorkflowEngine.class).getProcess(processId).getName();
        return t -> name;
    }

    public static String getProcessDefId(SharkTransaction transaction, String processId) {
        return SpringContext.getBean(WorkflowEngine.class).getProcess(processId).getProcessDefinition().getProcessDefinitionId();
    }
}

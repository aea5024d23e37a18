/* Stand-in for the workflow platform (see README): engine helpers over the engine stand-in: a
 * process by id (in or out of an engine transaction), its variables, its definition id, and its
 * definition as an XPDL workflow process with data fields. */
package com.talrarex.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class SharkFunctions {

    private static WorkflowEngine engine() {
        return SpringContext.getBean(WorkflowEngine.class);
    }

    private static <T> T inTransaction(org.springframework.transaction.support.TransactionCallback<T> callback) {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(callback);
    }

    public static WfProcess getWfProcess(final String processId) throws BaseException {
        if (inTransaction(status -> engine().getProcess(processId)) == null) {
            throw new BaseException("No process " + processId);
        }
        return new WfProcess(processId, inTransaction(status -> engine().getProcess(processId).getName()));
    }

    public static WfProcess getWfProcess(SharkTransaction transaction, String processId) {
        return new WfProcess(processId, engine().getProcess(processId).getName());
    }

    public static String getProcessDefId(SharkTransaction transaction, String processId) {
        return engine().getProcess(processId).getProcessDefinition().getProcessDefinitionId();
    }

    /** The process variables by id. */
    public static Map<String, Object> GetProcessContext(final WfProcess process) throws BaseException {
        return inTransaction(status -> engine().getProcessContext(process.key()));
    }

    /** The definition of the process, with its data fields typed by their basic type. */
    public static WorkflowProcess getWorkflowProcessById(final String processId) {
        ProcessDefinitionModel model = inTransaction(status -> engine().getDefinitionOfProcess(processId));
        WorkflowProcess process = new WorkflowProcess(model.getId());
        for (ProcessDefinitionModel.DataField field : model.getDataFields().values()) {
            process.getDataFields().add(new DataField(field.getId(), new BasicType(field.getType().getBasicType().getName())));
        }
        return process;
    }
}

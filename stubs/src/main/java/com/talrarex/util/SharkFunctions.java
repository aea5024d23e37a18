/* Stand-in for the workflow platform (see README): engine look-ups of a process by its id, and the
 * definitions of processes and activities (XPDL elements with names, data fields and activities). */
package com.talrarex.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class SharkFunctions {

    private static WorkflowEngine engine() {
        return SpringContext.getBean(WorkflowEngine.class);
    }

    private static <T> T inTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(callback);
    }

    public static WfProcess getWfProcess(SharkTransaction transaction, String processId) {
        String name = SpringContext.getBean(WorkflowEngine.class).getProcess(processId).getName();
        return t -> name;
    }

    public static String getProcessDefId(SharkTransaction transaction, String processId) {
        return SpringContext.getBean(WorkflowEngine.class).getProcess(processId).getProcessDefinition().getProcessDefinitionId();
    }

    public static String getProcessDefId(String processId) {
        return inTransaction(status -> getProcessDefId(null, processId));
    }

    public static String getActivityDefId(String processId, String activityId) {
        return inTransaction(status -> {
            ActivityEntity activity = engine().getActivity(activityId);
            return activity == null ? null : activity.getActivityDefinitionId();
        });
    }

    /** The definition of the process: its name, its data fields (with names and basic types) and activities. */
    public static WorkflowProcess getWorkflowProcessById(String processId) {
        return toXpdl(inTransaction(status -> engine().getDefinitionOfProcess(processId)));
    }

    private static WorkflowProcess toXpdl(ProcessDefinitionModel model) {
        WorkflowProcess process = new WorkflowProcess(model.getId());
        process.setName(model.getName());
        for (ProcessDefinitionModel.DataField field : model.getDataFields().values()) {
            process.getDataFields().add(new DataField(field.getId(), field.getName(), new BasicType(field.getType().getBasicType().getName())));
        }
        for (ProcessDefinitionModel.ActivityDef activity : model.getActivities().values()) {
            process.getActivities().add(new Activity(activity.getId(), activity.getName()));
        }
        return process;
    }

    /** The deployed packages. */
    public static PackageManager getPackageManager() {
        return new PackageManager();
    }

    public static class PackageManager {

        /** The package holding the process definition (here: with just that definition). */
        public org.enhydra.shark.xpdl.elements.Package getPackageByProcessDefinitionId(String processDefId) {
            org.enhydra.shark.xpdl.elements.Package xpdlPackage = new org.enhydra.shark.xpdl.elements.Package();
            xpdlPackage.addWorkflowProcess(toXpdl(inTransaction(status -> engine().getDefinition(processDefId))));
            return xpdlPackage;
        }
    }

    public static WorkflowProcess getWorkflowProcessById(SharkTransaction transaction, String processId) {
        return getWorkflowProcessById(processId);
    }

    /** The definition of the process's activity. */
    public static Activity getActivityDefinition(SharkTransaction transaction, String processId, String activityId) {
        String activityDefId = getActivityDefId(processId, activityId);
        for (Activity activity : getWorkflowProcessById(processId).getActivities()) {
            if (activity.getId().equals(activityDefId)) {
                return activity;
            }
        }
        return null;
    }
}

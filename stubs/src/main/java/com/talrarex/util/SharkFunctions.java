/* Stand-in for the workflow platform (see README): the platform's helpers over the engine client API:
 * processes, activities, their definitions (as XPDL elements built from the deployed definition, with names,
 * data fields and activities) and variables. The calls without a transaction run in one of their own. */
package com.talrarex.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.engine.EngineActivity;
import org.enhydra.shark.engine.EngineExecutionAdministration;
import org.enhydra.shark.engine.EngineProcess;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class SharkFunctions {

    private static final PackageManager PACKAGE_MANAGER = new PackageManager();

    /** The XPDL packages of the deployed definitions. */
    public static class PackageManager {

        public Package getPackageByWfProcess(SharkTransaction st, WfProcess process) throws BaseException {
            return getPackageByProcessDefinitionId(getProcessDefId(st, process.key(st)));
        }

        /** The package of the deployed definition (here holding just that definition). */
        public Package getPackageByProcessDefinitionId(String processDefId) {
            return getWorkflowProcessByDefId(processDefId).getParent().getParent();
        }

        /** The workflow processes of all deployed definitions; a definition that cannot be read is left out. */
        public List<WorkflowProcess> getAllWorkflowProcesses() {
            List<WorkflowProcess> processes = new java.util.ArrayList<WorkflowProcess>();
            for (String processDefId : new org.springframework.jdbc.core.JdbcTemplate(com.valdador.pwfl.database.DataSourceFactory.getDataSource())
                    .queryForList("SELECT DISTINCT processdefinitionid FROM processdefinitions ORDER BY processdefinitionid", String.class)) {
                WorkflowProcess process = getWorkflowProcessByDefId(processDefId);
                if (process != null) {
                    processes.add(process);
                }
            }
            return processes;
        }
    }

    private static WorkflowEngine engine() {
        return SpringContext.getBean(WorkflowEngine.class);
    }

    private interface Call<T> {
        T call();
    }

    /** Runs a call on the engine in a transaction (joining the thread's); its refusals become BaseException. */
    private static <T> T call(final Call<T> call) throws BaseException {
        try {
            return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> call.call());
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    private static String admin() {
        return Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
    }

    public static PackageManager getPackageManager() {
        return PACKAGE_MANAGER;
    }

    public static String getProcessDefId(SharkTransaction st, String processId) throws BaseException {
        return getProcessDefId(processId);
    }

    public static String getProcessDefId(String processId) throws BaseException {
        return call(() -> engine().getProcess(processId).getProcessDefinition().getProcessDefinitionId());
    }

    public static WfProcess getWfProcess(SharkTransaction st, String processId) throws BaseException {
        call(() -> engine().getProcess(processId));
        return new EngineProcess(processId, admin());
    }

    public static WfActivity getWfActivity(SharkTransaction st, String processId, String activityId) throws BaseException {
        try {
            return new EngineExecutionAdministration(admin()).getActivity(st, processId, activityId);
        } catch (org.enhydra.shark.api.client.wfservice.NotConnected e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    /** An execution administration connected as the engine's administrator. */
    public static ExecutionAdministration getExecutionAdministration(SharkTransaction st) {
        return new EngineExecutionAdministration(admin());
    }

    public static Activity getActivityDefinition(SharkTransaction st, String processId, String activityId) throws BaseException {
        return getActivityDefinition(processId, activityId);
    }

    public static Activity getActivityDefinition(String processId, String activityId) throws BaseException {
        ProcessDefinitionModel.ActivityDef definition = call(() -> engine().getActivityDefinition(activityId));
        return activity(definition);
    }

    private static Activity activity(ProcessDefinitionModel.ActivityDef definition) {
        Activity activity = new Activity(definition.getId(), definition.isAutomatic() ? Activity.AUTOMATIC : Activity.MANUAL,
                new ExtendedAttributes(definition.getParameters()));
        activity.setName(definition.getName());
        return activity;
    }

    public static String getActivityDefId(SharkTransaction st, String processId, String activityId) throws BaseException {
        return call(() -> engine().getActivity(activityId).getActivityDefinitionId());
    }

    /** The activity's definition id (an unknown activity is an IllegalArgumentException). */
    public static String getActivityDefId(String processId, String activityId) {
        try {
            return getActivityDefId(null, processId, activityId);
        } catch (BaseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The workflow process of a deployed definition, with its data fields, or null for none. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
        ProcessDefinitionModel model;
        try {
            model = call(() -> engine().getDefinition(processDefId));
        } catch (BaseException e) {
            return null;
        }
        WorkflowProcess process = new WorkflowProcess(processDefId);
        process.setName(model.getName());
        new Package(model.getPackageId()).addWorkflowProcess(process);
        for (ProcessDefinitionModel.ActivityDef activity : model.getActivities().values()) {
            process.getActivities().add(activity(activity));
        }
        for (ProcessDefinitionModel.DataField field : model.getDataFields().values()) {
            String type = field.getType().isArray() ? field.getType().getBasicType().getName() : field.getType().getName();
            process.getDataFields().add(new DataField(field.getId(), field.getName(), new BasicType(type.toUpperCase()),
                    new ExtendedAttributes(field.getExtendedAttributes())));
        }
        return process;
    }

    /** The activity of the process completed last before this one started, or null. */
    public static WfActivity getPreviousActivity(String processId, String activityId) throws BaseException {
        return call(() -> {
            ActivityEntity current = engine().getActivity(activityId);
            ActivityEntity previous = null;
            for (ActivityEntity activity : engine().getActivities(processId)) {
                if (activity.getAccepted() != null && activity.getAccepted() <= current.getActivated()
                        && !activity.getActivityId().equals(activityId)
                        && (previous == null || activity.getAccepted() >= previous.getAccepted())) {
                    previous = activity;
                }
            }
            return previous == null ? null : new EngineActivity(processId, previous.getActivityId(), admin());
        });
    }

    /** Another open activity of the process assigned to the resource's user, or null. */
    public static WfActivity getNextWfActivityForUser(SharkTransaction st, WfResource resource, String processId, String activityId,
            String activityDefId) throws BaseException {
        String user = resource.resource_key(st);
        return call(() -> {
            for (ActivityEntity activity : engine().getActivities(processId)) {
                if (!activity.getActivityId().equals(activityId) && activity.getState().startsWith("open")
                        && engine().getAssignments(activity.getActivityId()).contains(user)) {
                    return new EngineActivity(processId, activity.getActivityId(), user);
                }
            }
            return null;
        });
    }

    /** The variables of the activity (in the stand-in engine, those of its process); an unknown activity is an IllegalArgumentException. */
    public static Map<String, Object> getActivityContext(String processId, String activityId) {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class))
                .execute(status -> engine().getProcessContext(engine().getActivity(activityId).getProcessId()));
    }

    /** The process's variables (a HashMap; raw, as callers take it as a map of the type they expect). */
    @SuppressWarnings("rawtypes")
    public static Map GetProcessContext(SharkTransaction st, WfProcess process) throws BaseException {
        return process.process_context(st);
    }

    @SuppressWarnings("rawtypes")
    public static Map GetActivityContext(SharkTransaction st, WfActivity activity) throws BaseException {
        return activity.process_context(st);
    }

    public static void SetProcessContext(SharkTransaction st, WfProcess process, Map<String, Object> context) throws BaseException {
        process.set_process_context(st, context);
    }

    /** The user's assignment of the activity, or null when he has none. */
    public static WfAssignment GetWfAssignment(SharkTransaction st, ExecutionAdministration ea, String processId, String activityId,
            String userName) throws BaseException, org.enhydra.shark.api.client.wfservice.NotConnected {
        return ea.getAssignment(st, processId, activityId, userName);
    }

    /** Unlocks and releases an engine transaction; failures are left, as there is nothing to undo. */
    public static void ClearSharkTransaction(SharkTransaction st) {
        try {
            Shark.getInstance().unlockProcesses(st);
            st.release();
        } catch (Exception e) {
            // already released
        }
    }

    public static WfActivity getWfActivity(String processId, String activityId) throws BaseException {
        return getWfActivity(null, processId, activityId);
    }

    /** The user's assignment of the activity, or null. */
    public static WfAssignment GetWfAssignment(ExecutionAdministration ea, String processId, String activityId, String userName)
            throws BaseException {
        try {
            return ea.getAssignment(null, processId, activityId, userName);
        } catch (org.enhydra.shark.api.client.wfservice.NotConnected e) {
            throw new BaseException(e.getMessage(), e);
        }
    }

    /** Saves the activity's variables (in the stand-in engine, those of its process; other keys are left out). */
    public static void setActivityContext(String processId, String activityId, Map<String, Object> context) throws BaseException {
        call(() -> {
            engine().setProcessContext(engine().getActivity(activityId).getProcessId(), context);
            return null;
        });
    }

    /** Saves the process's variables; false when the engine refuses them. */
    public static boolean SetProcessContext(WfProcess process, Map<String, Object> context) {
        try {
            process.set_process_context(null, context);
            return true;
        } catch (BaseException e) {
            return false;
        }
    }

    public static WfProcess getWfProcess(String processId) throws BaseException {
        return getWfProcess(null, processId);
    }

    public static Map<String, Object> GetProcessContext(WfProcess process) throws BaseException {
        return GetProcessContext(null, process);
    }

    /** The definition of the process (an unknown process is an IllegalArgumentException). */
    public static WorkflowProcess getWorkflowProcessById(String processId) {
        try {
            return getWorkflowProcessByDefId(getProcessDefId(processId));
        } catch (BaseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static WorkflowProcess getWorkflowProcessById(SharkTransaction st, String processId) throws BaseException {
        return getWorkflowProcessByDefId(getProcessDefId(processId));
    }
}

/* Stand-in for the workflow platform (see README): a process of the stand-in engine. */
package org.enhydra.shark.engine;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;

public class EngineProcess implements WfProcess {

    private final String processId;
    private final String user;

    public EngineProcess(String processId, String user) {
        this.processId = processId;
        this.user = user;
    }

    @Override
    public String key() {
        return processId;
    }

    @Override
    public String key(SharkTransaction st) {
        return processId;
    }

    @Override
    public String name() throws BaseException {
        return Engine.call(() -> Engine.get().getProcess(processId).getName());
    }

    @Override
    public String name(SharkTransaction st) throws BaseException {
        // The transaction argument is ignored here too, unlike Shark, whose transaction-taking
        // variants run inside the given transaction.
        return name();
    }

    @Override
    public String description(SharkTransaction st) throws BaseException {
        return Engine.call(() -> Engine.get().getDefinitionOfProcess(processId).getDescription());
    }

    @Override
    public String state(SharkTransaction st) throws BaseException {
        return Engine.call(() -> Engine.get().getProcess(processId).getState());
    }

    /** The manager is named by the deployed definition's name (processes.processdefinition). */
    @Override
    public WfProcessMgr manager(SharkTransaction st) throws BaseException {
        String name = Engine.call(() -> Engine.jdbc().queryForObject("SELECT processdefinition FROM processes WHERE id = ?",
                String.class, processId));
        return transaction -> name;
    }

    @Override
    public Map<String, Object> process_context() throws BaseException {
        return process_context(null);
    }

    @Override
    public Map<String, Object> process_context(SharkTransaction st) throws BaseException {
        return Engine.call(() -> Engine.get().getProcessContext(processId));
    }

    @Override
    public void set_process_context(SharkTransaction st, Map<String, Object> context) throws BaseException {
        Engine.call(() -> {
            Engine.get().setProcessContext(processId, context);
            return null;
        });
    }

    /** The stand-in engine starts a process as it creates it. */
    @Override
    public void start(SharkTransaction st) {
    }

    @Override
    public WfActivityIterator get_activities_in_state(String state) throws BaseException {
        return get_activities_in_state(null, state);
    }

    @Override
    public WfActivityIterator get_activities_in_state(SharkTransaction st, String state) throws BaseException {
        List<WfActivity> activities = new ArrayList<WfActivity>();
        for (ActivityEntity activity : Engine.call(() -> Engine.get().getActivitiesInState(processId, state))) {
            activities.add(new EngineActivity(processId, activity.getActivityId(), user));
        }
        return new EngineActivityIterator(activities);
    }
}

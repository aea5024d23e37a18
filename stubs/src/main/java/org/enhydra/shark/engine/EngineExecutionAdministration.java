/* Stand-in for the workflow platform (see README): processes, activities and assignments of the stand-in
 * engine for a connected user (the stand-in lets any active user connect; passwords are checked at sign-in). */
package org.enhydra.shark.engine;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;

public class EngineExecutionAdministration implements ExecutionAdministration {

    private String user;

    public EngineExecutionAdministration() {
    }

    /** One already connected as that user (the platform's own administrative use). */
    public EngineExecutionAdministration(String connectedUser) {
        this.user = connectedUser;
    }

    @Override
    public void connect(String userName, String password, String engineName, String scope) throws ConnectFailed {
        connect(null, userName, password, engineName, scope);
    }

    @Override
    public void connect(SharkTransaction st, String userName, String password, String engineName, String scope) throws ConnectFailed {
        if (Engine.jdbc().queryForList("SELECT 1 FROM usertable WHERE userid = ? AND active = 1", userName).isEmpty()) {
            throw new ConnectFailed("No such user: " + userName);
        }
        user = userName;
    }

    @Override
    public void disconnect(SharkTransaction st) throws NotConnected {
        connected();
        user = null;
    }

    private String connected() throws NotConnected {
        if (user == null) {
            throw new NotConnected("Not connected");
        }
        return user;
    }

    @Override
    public WfProcess getProcess(SharkTransaction st, String processId) throws BaseException, NotConnected {
        String connected = connected();
        Engine.call(() -> Engine.get().getProcess(processId));
        return new EngineProcess(processId, connected);
    }

    @Override
    public WfActivity getActivity(SharkTransaction st, String processId, String activityId) throws BaseException, NotConnected {
        String connected = connected();
        ActivityEntity activity = Engine.call(() -> Engine.get().getActivity(activityId));
        if (!activity.getProcessId().equals(processId)) {
            throw new BaseException("Activity " + activityId + " is not of process " + processId);
        }
        return new EngineActivity(processId, activityId, connected);
    }

    @Override
    public WfAssignment getAssignment(SharkTransaction st, String processId, String activityId, String userName)
            throws BaseException, NotConnected {
        getActivity(st, processId, activityId);
        return Engine.call(() -> Engine.get().isAssignmentAccepted(activityId, userName)) == null ? null
                : new EngineAssignment(processId, activityId, userName);
    }

    @Override
    public WfResource getResource(String userName) throws BaseException, NotConnected {
        return getResource(null, userName);
    }

    @Override
    public WfResource getResource(SharkTransaction st, String userName) throws BaseException, NotConnected {
        connected();
        return Engine.jdbc().queryForList("SELECT 1 FROM usertable WHERE userid = ?", userName).isEmpty() ? null
                : new EngineResource(userName);
    }
}

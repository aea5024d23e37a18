/* Stand-in for the workflow platform (see README): an activity assigned to a user (a row of assignmentstable,
 * isaccepted once the user has taken it on). */
package org.enhydra.shark.engine;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public class EngineAssignment implements WfAssignment {

    private final String processId;
    private final String activityId;
    private String user;

    public EngineAssignment(String processId, String activityId, String user) {
        this.processId = processId;
        this.activityId = activityId;
        this.user = user;
    }

    @Override
    public boolean get_accepted_status() throws BaseException {
        return get_accepted_status(null);
    }

    @Override
    public boolean get_accepted_status(SharkTransaction st) throws BaseException {
        // The transaction argument is ignored and the read runs on its own through Engine.call,
        // unlike Shark, which runs such a call inside the given transaction. When there is no
        // assignment row, isAssignmentAccepted gives null, which counts as false here.
        return Boolean.TRUE.equals(Engine.call(() -> Engine.get().isAssignmentAccepted(activityId, user)));
    }

    @Override
    public void set_accepted_status(SharkTransaction st, boolean accepted) throws BaseException {
        Engine.call(() -> {
            Engine.get().setAssignmentAccepted(activityId, user, accepted);
            return null;
        });
    }

    @Override
    public WfActivity activity() {
        return activity(null);
    }

    @Override
    public WfActivity activity(SharkTransaction st) {
        return new EngineActivity(processId, activityId, user);
    }

    @Override
    public void set_assignee(SharkTransaction st, WfResource assignee) throws BaseException {
        String to = assignee.resource_key(st);
        Engine.jdbc().update("UPDATE assignmentstable SET resourceid = ?, isaccepted = false WHERE activityid = ? AND resourceid = ?",
                to, activityId, user);
        user = to;
    }

    @Override
    public WfResource assignee() {
        return new EngineResource(user);
    }

    @Override
    public WfResource assignee(SharkTransaction st) {
        return new EngineResource(user);
    }
}

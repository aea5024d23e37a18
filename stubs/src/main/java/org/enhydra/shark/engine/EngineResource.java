/* Stand-in for the workflow platform (see README): a user of the stand-in engine. */
package org.enhydra.shark.engine;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public class EngineResource implements WfResource {

    private final String user;

    public EngineResource(String user) {
        this.user = user;
    }

    @Override
    public String resource_key() {
        return user;
    }

    @Override
    public String resource_key(SharkTransaction st) {
        return user;
    }

    @Override
    public boolean is_member_of_work_items(WfAssignment assignment) throws BaseException {
        return assignment != null && is_member_of_work_items(null, assignment);
    }

    @Override
    public boolean is_member_of_work_items(SharkTransaction st, WfAssignment assignment) throws BaseException {
        if (!user.equals(assignment.assignee(st).resource_key(st))) {
            return false;
        }
        String activityId = assignment.activity(st).key(st);
        return Boolean.TRUE.equals(Engine.call(() -> Engine.get().getActivity(activityId).getState().startsWith("open")
                && Engine.get().getAssignments(activityId).contains(user)));
    }
}

/* Stand-in for the workflow platform (see README): an activity of the stand-in engine, as a user of
 * the connection or assignment it came from sees it; completing it completes it as that user. */
package org.enhydra.shark.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class EngineActivity implements WfActivity {

    private final String processId;
    private final String activityId;
    private final String user;

    public EngineActivity(String processId, String activityId, String user) {
        this.processId = processId;
        this.activityId = activityId;
        this.user = user;
    }

    @Override
    public String key() {
        return activityId;
    }

    @Override
    public String key(SharkTransaction st) {
        return activityId;
    }

    @Override
    public String state() throws BaseException {
        return state(null);
    }

    /**
     * The transaction argument is ignored here and in the other methods of this class. Each engine
     * call joins whatever transaction the thread is already in, whereas Shark runs it in the
     * transaction given.
     */
    @Override
    public String state(SharkTransaction st) throws BaseException {
        return Engine.call(() -> Engine.get().getActivity(activityId).getState());
    }

    @Override
    public WfProcess container(SharkTransaction st) {
        return new EngineProcess(processId, user);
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

    @Override
    public void set_result(SharkTransaction st, Map<String, Object> result) throws BaseException {
        set_process_context(st, result);
    }

    @Override
    public void complete(SharkTransaction st) throws BaseException {
        Engine.call(() -> {
            Engine.get().acceptActivity(processId, activityId, user, null);
            return null;
        });
    }

    @Override
    public void change_state(String state) throws BaseException {
        change_state(null, state);
    }

    /**
     * A refused change comes out as a plain BaseException here, never as the InvalidState or
     * TransitionNotAllowed that Shark's change_state declares.
     */
    @Override
    public void change_state(SharkTransaction st, String state) throws BaseException {
        Engine.call(() -> {
            Engine.get().setActivityState(activityId, state);
            return null;
        });
    }

    @Override
    public WfAssignmentIterator get_iterator_assignment() throws BaseException {
        final List<WfAssignment> assignments = assignments();
        final Iterator<WfAssignment> next = assignments.iterator();
        return new WfAssignmentIterator() {
            @Override
            public int how_many() {
                return assignments.size();
            }

            @Override
            public WfAssignment get_next_object() {
                return next.next();
            }
        };
    }

    @Override
    public WfAssignment[] get_sequence_assignment(SharkTransaction st, int maxNumber) throws BaseException {
        List<WfAssignment> assignments = assignments();
        if (maxNumber > 0 && assignments.size() > maxNumber) {
            assignments = assignments.subList(0, maxNumber);
        }
        return assignments.toArray(new WfAssignment[0]);
    }

    private List<WfAssignment> assignments() throws BaseException {
        List<WfAssignment> assignments = new ArrayList<WfAssignment>();
        for (String resource : Engine.call(() -> Engine.get().getAssignments(activityId))) {
            assignments.add(new EngineAssignment(processId, activityId, resource));
        }
        return assignments;
    }

    /** The stand-in engine runs no subprocesses. */
    @Override
    public WfProcess[] get_sequence_performer(int maxNumber) {
        return new WfProcess[0];
    }
}

/* Stand-in for the workflow platform (see README): an activity of a process in the engine's client API
 * (the calls without a transaction run in one of their own). */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfActivity {

    String key() throws BaseException;

    String key(SharkTransaction st) throws BaseException;

    String state() throws BaseException;

    String state(SharkTransaction st) throws BaseException;

    WfProcess container(SharkTransaction st) throws BaseException;

    /** The process variables as the activity sees them. */
    Map<String, Object> process_context(SharkTransaction st) throws BaseException;

    void set_process_context(SharkTransaction st, Map<String, Object> context) throws BaseException, InvalidData, UpdateNotAllowed;

    /** The variables the activity leaves when it completes. */
    void set_result(SharkTransaction st, Map<String, Object> result) throws BaseException, InvalidData;

    void complete(SharkTransaction st) throws BaseException, CannotComplete;

    void change_state(String state) throws BaseException, InvalidState, TransitionNotAllowed;

    void change_state(SharkTransaction st, String state) throws BaseException, InvalidState, TransitionNotAllowed;

    WfAssignmentIterator get_iterator_assignment() throws BaseException;

    WfAssignment[] get_sequence_assignment(SharkTransaction st, int maxNumber) throws BaseException;

    /** The subprocesses the activity runs. */
    WfProcess[] get_sequence_performer(int maxNumber) throws BaseException;
}

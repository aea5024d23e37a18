/* Stand-in for the workflow platform (see README): a process in the engine's client API. */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfProcess {

    String key() throws BaseException;

    String key(SharkTransaction st) throws BaseException;

    String name() throws BaseException;

    String name(SharkTransaction st) throws BaseException;

    /** The description of the process (its definition's). */
    String description(SharkTransaction st) throws BaseException;

    String state(SharkTransaction st) throws BaseException;

    /** The manager of the process's definition. */
    WfProcessMgr manager(SharkTransaction st) throws BaseException;

    Map<String, Object> process_context() throws BaseException;

    Map<String, Object> process_context(SharkTransaction st) throws BaseException;

    void set_process_context(SharkTransaction st, Map<String, Object> context) throws BaseException, InvalidData, UpdateNotAllowed;

    void start(SharkTransaction st) throws BaseException;

    WfActivityIterator get_activities_in_state(String state) throws BaseException, InvalidState;

    WfActivityIterator get_activities_in_state(SharkTransaction st, String state) throws BaseException, InvalidState;
}

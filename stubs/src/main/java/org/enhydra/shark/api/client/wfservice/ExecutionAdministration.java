/* Stand-in for the workflow platform (see README): processes, activities and assignments as an administrator sees them. */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public interface ExecutionAdministration {

    void connect(String userName, String password, String engineName, String scope) throws BaseException, ConnectFailed;

    void connect(SharkTransaction st, String userName, String password, String engineName, String scope)
            throws BaseException, ConnectFailed;

    void disconnect(SharkTransaction st) throws BaseException, NotConnected;

    WfProcess getProcess(SharkTransaction st, String processId) throws BaseException, NotConnected;

    WfActivity getActivity(SharkTransaction st, String processId, String activityId) throws BaseException, NotConnected;

    /** The user's assignment of the activity, or null. */
    WfAssignment getAssignment(SharkTransaction st, String processId, String activityId, String userName)
            throws BaseException, NotConnected;

    /** The user as a resource of the engine, or null for no such user. */
    WfResource getResource(String userName) throws BaseException, NotConnected;

    WfResource getResource(SharkTransaction st, String userName) throws BaseException, NotConnected;
}

/* Stand-in for the workflow platform (see README): a user's connection to the engine. */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public interface SharkConnection {

    void connect(SharkTransaction st, String userName, String password, String engineName, String scope)
            throws BaseException, ConnectFailed;

    /** The connected user as a resource of the engine. */
    WfResource getResourceObject(SharkTransaction st) throws BaseException, NotConnected;

    void disconnect(SharkTransaction st) throws BaseException, NotConnected;

    /** A process of the definition, created by the connected user. */
    WfProcess createProcess(SharkTransaction st, String packageId, String processDefinitionId) throws BaseException, NotConnected;
}

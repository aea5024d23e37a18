/* Stand-in for the workflow platform (see README): a user's connection to the stand-in engine. */
package org.enhydra.shark.engine;

import java.util.LinkedHashMap;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

public class EngineSharkConnection implements SharkConnection {

    private String user;

    @Override
    public void connect(SharkTransaction st, String userName, String password, String engineName, String scope) throws ConnectFailed {
        if (Engine.jdbc().queryForList("SELECT 1 FROM usertable WHERE userid = ? AND active = 1", userName).isEmpty()) {
            throw new ConnectFailed("No such user: " + userName);
        }
        user = userName;
    }

    @Override
    public WfResource getResourceObject(SharkTransaction st) throws NotConnected {
        if (user == null) {
            throw new NotConnected("Not connected");
        }
        return new EngineResource(user);
    }

    @Override
    public void disconnect(SharkTransaction st) throws NotConnected {
        if (user == null) {
            throw new NotConnected("Not connected");
        }
        user = null;
    }

    @Override
    public WfProcess createProcess(SharkTransaction st, String packageId, String processDefinitionId) throws BaseException, NotConnected {
        if (user == null) {
            throw new NotConnected("Not connected");
        }
        String creator = user;
        // The process is created outside the given transaction, which this stub ignores, unlike
        // Shark, which creates it inside that transaction.
        String processId = Engine.call(() -> {
            if (!Engine.get().getDefinition(processDefinitionId).getPackageId().equals(packageId)) {
                throw new IllegalArgumentException("No process definition " + processDefinitionId + " in package " + packageId);
            }
            return Engine.get().createProcess(processDefinitionId, creator, new LinkedHashMap<String, Object>());
        });
        return new EngineProcess(processId, creator);
    }
}

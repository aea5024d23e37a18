/* Stand-in for the workflow platform (see README): the engine refused the connection. */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class ConnectFailed extends BaseException {

    private static final long serialVersionUID = 1L;

    public ConnectFailed(String message) {
        super(message);
    }
}

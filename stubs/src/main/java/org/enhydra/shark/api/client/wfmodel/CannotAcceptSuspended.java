/* Stand-in for the workflow platform (see README): a suspended activity cannot be accepted. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class CannotAcceptSuspended extends BaseException {

    private static final long serialVersionUID = 1L;

    public CannotAcceptSuspended(String message) {
        super(message);
    }
}

/* Stand-in for the workflow platform (see README): an unknown state. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class InvalidState extends BaseException {

    private static final long serialVersionUID = 1L;

    public InvalidState(String message) {
        super(message);
    }
}

/* Stand-in for the workflow platform (see README): a state change the activity cannot make. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class TransitionNotAllowed extends BaseException {

    private static final long serialVersionUID = 1L;

    public TransitionNotAllowed(String message) {
        super(message);
    }
}

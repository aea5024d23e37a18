/* Stand-in for the workflow platform (see README): the activity cannot be completed. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class CannotComplete extends BaseException {

    private static final long serialVersionUID = 1L;

    public CannotComplete(String message) {
        super(message);
    }
}

/* Stand-in for the workflow platform (see README): the user holds no assignment of the activity. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class NotAssigned extends BaseException {

    private static final long serialVersionUID = 1L;

    public NotAssigned(String message) {
        super(message);
    }
}

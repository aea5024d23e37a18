/* Stand-in for the workflow platform (see README): data that cannot be changed. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class UpdateNotAllowed extends BaseException {

    private static final long serialVersionUID = 1L;

    public UpdateNotAllowed(String message) {
        super(message);
    }
}

/* Stand-in for the workflow platform (see README): invalid process data. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class InvalidData extends BaseException {

    private static final long serialVersionUID = 1L;

    public InvalidData(String message) {
        super(message);
    }
}

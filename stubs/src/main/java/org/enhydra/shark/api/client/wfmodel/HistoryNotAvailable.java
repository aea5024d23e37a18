/* Stand-in for the workflow platform (see README): no history kept. */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class HistoryNotAvailable extends BaseException {

    private static final long serialVersionUID = 1L;

    public HistoryNotAvailable(String message) {
        super(message);
    }
}

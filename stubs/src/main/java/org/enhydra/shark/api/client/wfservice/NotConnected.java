/* Stand-in for the workflow platform (see README): no engine connection open. */
package org.enhydra.shark.api.client.wfservice;



public class NotConnected extends Exception {

    private static final long serialVersionUID = 1L;

    public NotConnected(String message) {
        super(message);
    }
}

/* Stand-in for the workflow platform (see README): the engine client API's exception. */
package org.enhydra.shark.api.client.wfbase;

public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

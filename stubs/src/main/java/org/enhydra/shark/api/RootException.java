/* Stand-in for the workflow platform (see README): the engine's checked exception. */
package org.enhydra.shark.api;

public class RootException extends Exception {

    private static final long serialVersionUID = 1L;

    public RootException(String message) {
        super(message);
    }

    public RootException(Throwable cause) {
        super(cause);
    }
}

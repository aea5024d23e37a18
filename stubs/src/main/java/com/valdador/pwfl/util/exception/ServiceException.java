/* Stand-in for the workflow platform (see README): a platform service's unchecked failure. */
package com.valdador.pwfl.util.exception;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}

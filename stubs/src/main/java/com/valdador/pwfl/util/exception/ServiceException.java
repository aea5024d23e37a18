/* Stand-in for the workflow platform (see README): an error of a platform service. */
package com.valdador.pwfl.util.exception;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}

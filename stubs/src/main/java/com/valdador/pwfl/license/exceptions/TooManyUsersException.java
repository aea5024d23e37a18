/* Stand-in for the workflow platform (see README): the licence allows no more users. */
package com.valdador.pwfl.license.exceptions;

public class TooManyUsersException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyUsersException(String message) {
        super(message);
    }
}

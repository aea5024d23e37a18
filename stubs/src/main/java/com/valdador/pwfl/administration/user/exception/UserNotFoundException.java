/* Stand-in for the workflow platform (see README): no user has the given login. */
package com.valdador.pwfl.administration.user.exception;

public class UserNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}

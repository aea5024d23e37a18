/* Stand-in for the workflow platform (see README): a user with the given login exists already. */
package com.valdador.pwfl.administration.user.exception;

public class UserAlreadyExistException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserAlreadyExistException(String message) {
        super(message);
    }
}

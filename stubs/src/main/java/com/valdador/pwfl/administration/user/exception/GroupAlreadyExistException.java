/* Stand-in for the workflow platform (see README): a user group with the given name exists already. */
package com.valdador.pwfl.administration.user.exception;

public class GroupAlreadyExistException extends Exception {

    private static final long serialVersionUID = 1L;

    public GroupAlreadyExistException(String message) {
        super(message);
    }
}

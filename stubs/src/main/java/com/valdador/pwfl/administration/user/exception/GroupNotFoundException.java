/* Stand-in for the workflow platform (see README): no user group has the given name. */
package com.valdador.pwfl.administration.user.exception;

public class GroupNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public GroupNotFoundException(String message) {
        super(message);
    }
}

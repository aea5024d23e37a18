/* Stand-in for the workflow platform (see README): the data layer's failure to open a transaction. */
package com.lutris.appserver.server.sql;

public class DatabaseManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the workflow platform (see README): a read-file event refuses the file; the message says why. */
package com.valdador.pwfl.workflow.support.exception;

public class ReadFileEventException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReadFileEventException(String message) {
        super(message);
    }
}

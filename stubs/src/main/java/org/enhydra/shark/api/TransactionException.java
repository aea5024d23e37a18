/* Stand-in for the workflow platform (see README): an engine transaction's failure. */
package org.enhydra.shark.api;

public class TransactionException extends RootException {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(Throwable cause) {
        super(cause);
    }
}

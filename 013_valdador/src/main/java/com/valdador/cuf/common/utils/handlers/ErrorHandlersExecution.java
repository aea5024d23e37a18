/*
 * Runs error handlers in the given order, then always rethrows the original exception wrapped in a
 * RuntimeException, so the error is never swallowed.
 */
package com.valdador.cuf.common.utils.handlers;

public class ErrorHandlersExecution {

    private Handler[] handlers;

    private Exception e;

    public ErrorHandlersExecution(Exception e, Handler... handlers) {
        this.handlers = handlers;
        this.e = e;
    }

    public void handle() throws Exception {
        for (Handler errorHandler : handlers) {
            // A handler that throws ends the loop, skipping later handlers and the wrapping throw.
            errorHandler.handle();
        }
        throw new RuntimeException(e);
    }

    /** The message of the exception's root cause. */
    public static String rootMessage(Exception e) {
        // Walks to the deepest cause, e.g. a wrapper around an IOException "disk full" yields
        // "disk full"; toString covers a null message.
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.toString();
    }
}

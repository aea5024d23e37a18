package com.valdador.cuf.common.utils.handlers;

public class ErrorHandlersExecution {

    private Handler[] handlers;

    private Exception e;

    public ErrorHandlersExecution(Exception e, Handler... handlers) {
        this.handlers = handlers;
        this.e = e;
    }

    /**
     * Handlers run in array order; afterwards the original exception is always rethrown wrapped,
     * even with no handlers.
     */
    public void handle() throws Exception {
        for (Handler errorHandler : handlers) {
            errorHandler.handle();
        }
        throw new RuntimeException(e);
    }
}

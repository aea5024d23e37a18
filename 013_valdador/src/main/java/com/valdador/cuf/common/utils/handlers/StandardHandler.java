/*
 * Writes one error-level log line naming the process, the activity and the message. The handler
 * built from an exception also passes that exception to the logger, so its stack trace is logged
 * too.
 */
package com.valdador.cuf.common.utils.handlers;

import org.apache.log4j.Logger;

/**
 * Logs the error with the process and activity it happened in.
 */
public class StandardHandler implements Handler {

    private static final Logger log = Logger.getLogger(StandardHandler.class);

    private final String processId;
    private final String activityId;
    private final String message;
    private final Exception exception;

    public StandardHandler(String processId, String activityId, Exception exception) {
        this.processId = processId;
        this.activityId = activityId;
        // The message is read from the exception here, so a null exception throws at construction;
        // a null message prints as "null".
        this.message = exception.getMessage();
        this.exception = exception;
    }

    public StandardHandler(String processId, String activityId, String message) {
        this.processId = processId;
        this.activityId = activityId;
        this.message = message;
        this.exception = null;
    }

    @Override
    public void handle() {
        log.error("Process " + processId + ", activity " + activityId + ": " + message, exception);
    }
}

/*
 * Attaches a comment to the activity currently being accepted instead of the activity passed in,
 * and writes nothing when no acceptance context is active. The exception constructor reduces the
 * error to its root-cause message before taking the same path.
 */
package com.valdador.cuf.common.utils.handlers;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.process.CommentService;

public class ApplicationCommentHandler extends CommentHandler {

    public ApplicationCommentHandler(CommentService commentService, String processId, String activityId, String comment) {
        super(commentService, processId, activityId, comment);
    }

    public ApplicationCommentHandler(CommentService commentService, String processId, String activityId, Exception e) {
        this(commentService, processId, activityId, ErrorHandlersExecution.rootMessage(e));
    }

    @Override
    public void handle() throws RuntimeException {
        // Replaces the constructor's activity id before delegating, so the base handler sees the
        // accepted activity; outside an acceptance context nothing is written.
        String previousActivityId = getPreviousActivityId();
        if (previousActivityId != null) {
            super.setActivityId(previousActivityId);
            super.handle();
        }
    }

    // Activity being accepted, or null outside an acceptance context
    private String getPreviousActivityId() {
        String previousActivityId = null;
        if (AcceptanceContext.isActive()) {
            previousActivityId = AcceptanceContext.current().getActivityId();
        }
        return previousActivityId;
    }

}

/*
 * Builds a workflow Comment from the process id, activity id and text given to the constructor and
 * saves it through CommentService. The user id is fixed to "admin", and the time is taken when
 * handle runs, not at construction.
 */
package com.valdador.cuf.common.utils.handlers;

import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

/**
 * Leaves the error as a comment, written by the administrator, on an activity.
 */
public class CommentHandler implements Handler {

    private final CommentService commentService;
    private final String processId;
    /**
     * Not final, because setActivityId can point the comment at another activity before handle is
     * called.
     */
    private String activityId;
    private final String comment;

    public CommentHandler(CommentService commentService, String processId, String activityId, String comment) {
        this.commentService = commentService;
        this.processId = processId;
        this.activityId = activityId;
        this.comment = comment;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public void handle() throws RuntimeException {
        Comment entry = new Comment();
        entry.setProcessId(processId);
        entry.setActivityId(activityId);
        entry.setComment(comment);
        entry.setUserId("admin");
        entry.setTimestamp(System.currentTimeMillis());
        commentService.createComment(entry);
    }
}

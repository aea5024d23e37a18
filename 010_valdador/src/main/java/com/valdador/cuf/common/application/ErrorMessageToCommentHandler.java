/*
 * Stores a message as a process comment. addComment takes the activity of the current acceptance
 * when one is active and otherwise the activityId passed in. It then builds a Comment for user
 * admin, stamped with the current time, and saves it through the injected CommentService.
 */
package com.valdador.cuf.common.application;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ErrorMessageToCommentHandler {
	
	private CommentService commentService;

	@Autowired
	public ErrorMessageToCommentHandler(CommentService commentService) {
		// Rejects a missing service at construction, so addComment always has a service to call.
		Assert.notNull(commentService);
		this.commentService = commentService;
	}
	
	public void addComment(String processId, String activityId, String msg) {
		
		String previousActivityId = getPreviousActivity();
		// without an active acceptance, the comment goes to the activity the caller names
		if (previousActivityId == null) {
			previousActivityId = activityId;
		}
		// Throws IllegalArgumentException only when no acceptance is active and the caller passed
		// a null activityId.
		Assert.notNull(previousActivityId, "Could not get activityId belonging to previous activity!");
		
		Comment comment = new Comment();
		comment.setProcessId(processId);
		comment.setActivityId(previousActivityId);
		comment.setComment(msg);
		comment.setUserId("admin");
		// Epoch milliseconds at the moment of the call.
		comment.setTimestamp(new Date().getTime());
		commentService.createComment(comment);	
	}
	
	/**
	 * Returns null when no acceptance is active, which makes addComment use the caller's
	 * activityId.
	 */
	private String getPreviousActivity(){
		String previousActivityId = null;
		if (AcceptanceContext.isActive()) {
			 previousActivityId = AcceptanceContext.current().getActivityId();
		}
		return previousActivityId;
	}
	
}

/*
 * Builds Comment objects for process activities and hands each one to CommentService. The public
 * entry points choose the target activities through target, which applies the AddCommentType, then
 * write one comment per target through add. The author comes from resolveCommentUsername or is
 * passed in by the caller. isRouteActivity is separate: it asks the workflow engine whether an
 * activity's definition is automatic and has no application.
 */
package com.valdador.cuf.common.utils;

import com.valdador.cuf.common.general.enums.AddCommentType;
import com.valdador.cuf.common.general.enums.CommentOwner;
import com.valdador.cuf.common.general.schemas.Activity;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * Comments that the process-updating components leave on the activities they change.
 */
public class ProcessCommentUtils {

    /**
     * Author name used for CommentOwner.ADMIN, and also for USER when no user context is present.
     */
    private static final String ADMIN = "admin";

    /** Adds the comment to the activities as the comment type says; an empty value adds none. */
    public static void addCustomUserComment(CommentService commentService, List<Activity> activities, AddCommentType type,
            String value, CommentOwner owner) {
        // Checked before the user is resolved, so an empty value touches neither the user context
        // nor the service.
        if (value == null || value.isEmpty()) {
            return;
        }
        String user = resolveCommentUsername(owner);
        for (Activity activity : target(activities, type)) {
            add(commentService, activity, user, value);
        }
    }

    /** An activity is a route when its definition runs nothing and waits for no one. */
    public static boolean isRouteActivity(String processId, String activityId) {
        WorkflowEngine engine = SpringContext.getBean(WorkflowEngine.class);
        // The activity is looked up by its id alone; processId only serves to fetch the process
        // definition that holds the activity's definition.
        String definitionId = engine.getActivity(activityId).getActivityDefinitionId();
        com.valdador.pwfl.workflow.internal.ProcessDefinitionModel.ActivityDef definition =
                engine.getDefinitionOfProcess(processId).getActivities().get(definitionId);
        // A definition id missing from the process definition gives false rather than an error.
        return definition != null && definition.isAutomatic() && definition.getApplication() == null;
    }

    public static String resolveCommentUsername(CommentOwner owner) {
        if (owner == CommentOwner.USER && UserContext.current() != null) {
            return UserContext.current().getUserName();
        }
        return ADMIN;
    }

    /**
     * Tells on the changed closed activities that their data was changed from the given activity;
     * the template takes {0} the changed activity's name, {1} what changed it and {2} the user.
     */
    public static void addArchiveDataModificationComments(CommentService commentService, List<Activity> closedActivities,
            Activity lastActivity, AddCommentType type, String currentProcessId, String currentActivityId, String user, String template) {
        // The source placed in {1} is "processId/activityId", e.g. "p1/a3".
        addArchive(commentService, closedActivities, type, currentProcessId + "/" + currentActivityId, user, template);
    }

    public static void addArchiveDataModificationComments(CommentService commentService, List<Activity> closedActivities,
            Activity lastActivity, AddCommentType type, ScheduledTaskInstanceInfo taskInfo, String user, String template) {
        // Here {1} is the scheduled task's id.
        addArchive(commentService, closedActivities, type, taskInfo.getTaskId(), user, template);
    }

    private static void addArchive(CommentService commentService, List<Activity> closedActivities, AddCommentType type,
            String source, String user, String template) {
        for (Activity activity : target(closedActivities, type)) {
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in the
            // template must be doubled. Example: template "{0} changed by {1} ({2})", activity
            // "Approve", source "p1/a3" and user "admin" give "Approve changed by p1/a3 (admin)".
            add(commentService, activity, user, MessageFormat.format(template, activity.getName(), source, user));
        }
    }

    private static List<Activity> target(List<Activity> activities, AddCommentType type) {
        if (activities.isEmpty() || type == AddCommentType.NONE) {
            return Collections.emptyList();
        }
        // SINGULAR keeps only the last element, e.g. only the third of three activities; MULTIPLE
        // keeps all of them. The sublist is a view of the list passed in, not a copy.
        return type == AddCommentType.SINGULAR ? activities.subList(activities.size() - 1, activities.size()) : activities;
    }

    private static void add(CommentService commentService, Activity activity, String user, String text) {
        Comment comment = new Comment();
        comment.setProcessId(activity.getProcessId());
        comment.setActivityId(activity.getActivityId());
        comment.setActivityDefId(activity.getActivityDefId());
        comment.setUserId(user);
        comment.setComment(text);
        // Each comment is stamped at its own creation, so the comments of one call can differ by a
        // few milliseconds.
        comment.setTimestamp(System.currentTimeMillis());
        commentService.createComment(comment);
    }
}

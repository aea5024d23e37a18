/*
 * Presents a list of workflow comments to a Word template as four semicolon-joined strings:
 * authors, dates, activity names and contents. Each getter maps the list in its own order, so the
 * n-th entry of every string describes the same comment. Author and activity lookups use finders
 * and a process service obtained from the factories when the wrapper is created.
 */
package com.valdador.cuf.template;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class WordTemplateCommentWrapper {

    private final List<Comment> commentsList;
    private UserFinder userFinder = FinderFactory.getUserFinder();
    private ProcessService processService = ServiceFactory.getProcessService();
    private ActivityFinder activityFinder = FinderFactory.getActivityFinder();

    /**
     * SimpleDateFormat keeps mutable state and this instance is shared by all wrappers, so
     * getCommentsDates formats inside a synchronized block on it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public WordTemplateCommentWrapper(List<Comment> commentsList) {
        this.commentsList = commentsList;
    }

    /**
     * Produces one author per comment, joined with ";", in list order.
     */
    public String getCommentsAuthors(){
        return commentsList.stream().map(comment -> findUser(comment)).collect(java.util.stream.Collectors.joining(";"));
    }

    /**
     * Returns the user's full name when the user is found and that name is not blank; otherwise it
     * falls back to the raw user id stored on the comment.
     */
    private String findUser(Comment comment){
        User user = userFinder.findByUserName(comment.getUserId());
        if(user != null && StringUtils.isNotBlank(user.getFullName())){
            return user.getFullName();
        }
        return comment.getUserId();

    }

    public String getCommentsDates(){
        // Each date is rendered as year-month-day followed by 24-hour time with seconds.
        return commentsList.stream().map(comment -> { synchronized (dateFormat) { return dateFormat.format(comment.getCommentDate()); } }).collect(java.util.stream.Collectors.joining(";"));
    }

    public String getCommentsActivitiesNames(){
        return commentsList.stream().map(this::commentToActivityName).collect(java.util.stream.Collectors.joining(";"));
    }

    /**
     * Resolves a name in three steps. A live activity found by process and activity id gives its
     * own name. Failing that, when both definition ids are non-blank, the translated name comes
     * from the process definition's package. Otherwise the raw activity id is returned.
     */
    private String commentToActivityName(Comment comment)  {
        String commentProcessDefId = comment.getProcessDefId();
        String commentActivityDefId = comment.getActivityDefId();

        Optional<Activity> optionalActivity = activityFinder.findActivity(comment.getProcessId(), comment.getActivityId());
        if(optionalActivity.isPresent()){
            Activity activity = optionalActivity.get();
            return activity.getName();
        }
        else if(StringUtils.isNotBlank(commentProcessDefId) && StringUtils.isNotBlank(commentActivityDefId)) {
            ProcessDefinition processDefinition = processService.getProcessDefinition(commentProcessDefId);
            return PackageTranslationHelper.getActivityName(processDefinition.getPackageId(), commentProcessDefId, commentActivityDefId);
        }
        return comment.getActivityId();

    }

    /**
     * Comment texts are joined with ";" exactly as stored.
     */
    public String getCommentsContents(){
        return commentsList.stream().map(comment -> comment.getComment()).collect(java.util.stream.Collectors.joining(";"));
    }

}

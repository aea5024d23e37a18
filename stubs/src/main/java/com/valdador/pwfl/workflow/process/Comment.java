/* Stand-in for the workflow platform (see README): a comment left on an activity (pm_comments). */
package com.valdador.pwfl.workflow.process;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_comments")
public class Comment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "processid")
    private String processId;
    @Column(name = "activityid")
    private String activityId;
    @Column(name = "processdefid")
    private String processDefId;
    @Column(name = "activitydefid")
    private String activityDefId;
    @Column(name = "userid")
    private String userId;
    private String comment;
    @Column(name = "commentdate")
    private Date commentDate;

    public Long getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCommentDate() {
        return commentDate;
    }

    public void setTimestamp(long timestamp) {
        this.commentDate = new Date(timestamp);
    }
}

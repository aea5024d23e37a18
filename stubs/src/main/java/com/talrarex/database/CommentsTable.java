/* Stand-in for the workflow platform (see README): a comment on an activity as the older data layer maps it (pm_comments). */
package com.talrarex.database;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_comments")
public class CommentsTable {

    @Id
    private Long id;
    @Column(name = "processid")
    private String processId;
    @Column(name = "activityid")
    private String activityId;
    @Column(name = "userid")
    private String userId;
    private String comment;
    @Column(name = "commentdate")
    private Date commentDate;
    @javax.persistence.Transient
    private boolean bCanDelete;

    public Long getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    /** Whether the viewing user may delete the comment (set for the list). */
    public boolean isBCanDelete() {
        return bCanDelete;
    }

    public void setBCanDelete(boolean bCanDelete) {
        this.bCanDelete = bCanDelete;
    }

    public Date getCommentDate() {
        return commentDate;
    }
}

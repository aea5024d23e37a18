/* Stand-in for the workflow platform (see README): a step of an activity's acceptance (pm_activity_status:
 * who, when, the outcome, the failure's stack trace, how long it took, whether the form was checked). */
package com.talrarex.database.workflow.activities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "pm_activity_status")
public class ActivityStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "processid")
    private String processId;
    @Column(name = "activityid")
    private String activityId;
    @Column(name = "username")
    private String userName;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "statusdate")
    private Date statusDate;
    @Enumerated(EnumType.STRING)
    private ActivityStatusType status;
    @Column(name = "stacktrace")
    private String stackTrace;
    private Long duration;
    @Column(name = "checkformaccept")
    private Boolean checkFormAccept;

    protected ActivityStatus() {
    }

    public ActivityStatus(String processId, String activityId, String userName, Date statusDate, ActivityStatusType status,
            String stackTrace, Long duration, Boolean checkFormAccept) {
        this.processId = processId;
        this.activityId = activityId;
        this.userName = userName;
        this.statusDate = statusDate;
        this.status = status;
        this.stackTrace = stackTrace;
        this.duration = duration;
        this.checkFormAccept = checkFormAccept;
    }

    public Long getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public ActivityStatusType getTypeAsEnum() {
        return status;
    }

    public ActivityStatusType getStatus() {
        return status;
    }

    public Boolean getCheckFormAccept() {
        return checkFormAccept;
    }
}

/* Stand-in for the workflow platform (see README): an activity of a process (activities). */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessState;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "activities")
public class ActivityEntity implements Activity {

    // the identifier property is activityId, as criteria on the platform's activities name it (column id)
    @Id
    @Column(name = "id")
    private String activityId;
    @Column(name = "processid")
    private String processId;
    @Column(name = "activitydefinitionid")
    private String activityDefinitionId;
    private String name;
    private String state;
    private Long activated;
    private Long accepted;
    @Column(name = "resourceid")
    private String resourceId;

    /** Read from assignmentstable when the activity is got with the join "assignments". */
    @javax.persistence.Transient
    private java.util.Set<ActivityAssignment> assignments;

    protected ActivityEntity() {
    }

    public ActivityEntity(String id, String processId, String activityDefinitionId, String name, long activated) {
        this.activityId = id;
        this.processId = processId;
        this.activityDefinitionId = activityDefinitionId;
        this.name = name;
        this.activated = activated;
        this.state = ProcessState.OPEN_RUNNING;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    @Override
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getActivated() {
        return activated;
    }

    public Long getAccepted() {
        return accepted;
    }

    public void setAccepted(Long accepted) {
        this.accepted = accepted;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public java.util.Set<ActivityAssignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(java.util.Set<ActivityAssignment> assignments) {
        this.assignments = assignments;
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public com.valdador.pwfl.workflow.process.ProcessEntity getProcess() {
        return com.valdador.pwfl.util.SpringContext.getBean(com.valdador.pwfl.workflow.internal.WorkflowEngine.class).getProcess(processId);
    }

    @Override
    public java.util.Date getCreatedTime() {
        return activated == null ? null : new java.util.Date(activated);
    }
}

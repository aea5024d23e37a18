/* Stand-in for the workflow platform (see README): a file attached to a process, optionally in one of its activities (pm_process_documents). */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_process_documents")
public class ProcessDocumentLink {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "fileid")
    private Long fileId;

    @Column(name = "processid")
    private String processId;

    @Column(name = "activityid")
    private String activityId;

    @Column(name = "addedhere")
    private boolean addedHere;

    @Column(name = "username")
    private String userName;

    // the same columns as associations, for queries on files by their processes and activities
    @ManyToOne
    @JoinColumn(name = "fileid", insertable = false, updatable = false)
    private WfFile file;

    @ManyToOne
    @JoinColumn(name = "processid", insertable = false, updatable = false)
    private ProcessEntity process;

    @ManyToOne
    @JoinColumn(name = "activityid", insertable = false, updatable = false)
    private ActivityEntity activity;

    public Long getId() {
        return id;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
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

    public boolean isAddedHere() {
        return addedHere;
    }

    public void setAddedHere(boolean addedHere) {
        this.addedHere = addedHere;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

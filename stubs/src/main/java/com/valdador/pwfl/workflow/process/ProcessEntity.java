/* Stand-in for the workflow platform (see README): a process instance (processes). */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "processes")
public class ProcessEntity implements Process {

    @Id
    @Column(name = "id")
    private String processId;
    private String name;
    private String state;
    private Long started;
    @Column(name = "resourcerequesterid")
    private String creator;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "processdefinition")
    private ProcessDefinition processDefinition;
    /** The engine's description of the process, as a service read it (not kept in processes). */
    @Transient
    private String description;

    public ProcessEntity() {
    }

    public ProcessEntity(String id, String name, ProcessDefinition processDefinition, String creator, long started) {
        this.processId = id;
        this.name = name;
        this.processDefinition = processDefinition;
        this.creator = creator;
        this.started = started;
        this.state = ProcessState.OPEN_RUNNING;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getStarted() {
        return started;
    }

    public String getCreator() {
        return creator;
    }

    @Override
    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }
}

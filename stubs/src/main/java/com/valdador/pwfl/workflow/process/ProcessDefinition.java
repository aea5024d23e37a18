/* Stand-in for the workflow platform (see README): a deployed process definition (processdefinitions). */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "processdefinitions")
public class ProcessDefinition {

    @Id
    private String name;
    @Column(name = "processdefinitionid")
    private String processDefinitionId;
    @Column(name = "packageid")
    private String packageId;
    @Column(name = "processdefinitionname")
    private String processDefinitionName;

    public ProcessDefinition() {
    }

    public ProcessDefinition(String name, String processDefinitionId, String packageId, String processDefinitionName) {
        this.name = name;
        this.processDefinitionId = processDefinitionId;
        this.packageId = packageId;
        this.processDefinitionName = processDefinitionName;
    }

    public String getName() {
        return name;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }
}

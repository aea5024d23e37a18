/* Stand-in for the workflow platform (see README): a document template: a Word file on disk registered under a name (pm_doctemplates). */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_doctemplates")
public class DocumentTemplateTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "templatename")
    private String name;

    @Column(name = "templatepath")
    private String templatePath;

    @javax.persistence.Transient
    private String processId;

    protected DocumentTemplateTable() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The process the template list is shown for. */
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    /** The path of the template file. */
    public String getTemplatePath() {
        return templatePath;
    }
}

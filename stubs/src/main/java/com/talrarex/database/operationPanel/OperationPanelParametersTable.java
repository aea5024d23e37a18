/* Stand-in for the workflow platform (see README): an element of an operation panel (pm_operationpanelparams):
 * its type (myview, task, docclass ...), parameter, name, whether it shows a count, position. */
package com.talrarex.database.operationPanel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_operationpanelparams")
public class OperationPanelParametersTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "panelid")
    private Long panelId;
    private String name;
    private String type;
    private String params;
    private Boolean is_count;
    private Integer position;

    protected OperationPanelParametersTable() {
    }

    public OperationPanelParametersTable(Long panelId, String name, String type, String params, Boolean isCount, Integer position) {
        this.panelId = panelId;
        this.name = name;
        this.type = type;
        this.params = params;
        this.is_count = isCount;
        this.position = position;
    }

    public Long getId() {
        return id;
    }

    public Long getPanelId() {
        return panelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Boolean getIs_count() {
        return is_count;
    }

    public void setIs_count(Boolean isCount) {
        this.is_count = isCount;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}

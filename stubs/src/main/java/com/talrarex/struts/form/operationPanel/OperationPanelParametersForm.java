/* Stand-in for the workflow platform (see README): an operation panel element form (typeParameter "type|param"). */
package com.talrarex.struts.form.operationPanel;

public class OperationPanelParametersForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String panelId;
    private String typeParameter;
    private Boolean isCounted;
    private String name;
    private Integer position;

    public String getPanelId() {
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getTypeParameter() {
        return typeParameter;
    }

    public void setTypeParameter(String typeParameter) {
        this.typeParameter = typeParameter;
    }

    public Boolean getIsCounted() {
        return isCounted;
    }

    public void setIsCounted(Boolean isCounted) {
        this.isCounted = isCounted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }


}

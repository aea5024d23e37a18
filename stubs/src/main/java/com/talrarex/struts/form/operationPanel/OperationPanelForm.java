/* Stand-in for the workflow platform (see README): the operation panel form. */
package com.talrarex.struts.form.operationPanel;

public class OperationPanelForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String panelName;
    private String panelDescription;

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    public String getPanelDescription() {
        return panelDescription;
    }

    public void setPanelDescription(String panelDescription) {
        this.panelDescription = panelDescription;
    }


}

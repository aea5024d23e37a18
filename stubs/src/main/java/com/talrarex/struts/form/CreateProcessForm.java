/* Stand-in for the workflow platform (see README): the new process form. */
package com.talrarex.struts.form;

public class CreateProcessForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String processDescr;
    private String processPackageId;

    public String getProcessDescr() {
        return processDescr;
    }

    public void setProcessDescr(String processDescr) {
        this.processDescr = processDescr;
    }

    public String getProcessPackageId() {
        return processPackageId;
    }

    public void setProcessPackageId(String processPackageId) {
        this.processPackageId = processPackageId;
    }


}

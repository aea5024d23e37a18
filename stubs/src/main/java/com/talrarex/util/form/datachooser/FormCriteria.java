/* Stand-in for the workflow platform (see README): a column a data chooser can be filtered by. */
package com.talrarex.util.form.datachooser;

public class FormCriteria {

    private String varId;
    private String descr;

    public String getVarId() {
        return varId;
    }

    public void setVarId(String varId) {
        this.varId = varId;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}

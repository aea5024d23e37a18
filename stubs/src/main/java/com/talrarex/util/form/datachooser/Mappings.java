/* Stand-in for the workflow platform (see README): a column of a data chooser's rows that can be mapped to a variable. */
package com.talrarex.util.form.datachooser;

public class Mappings {

    private String id;
    private String varId;
    private String descr;
    private String display;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}

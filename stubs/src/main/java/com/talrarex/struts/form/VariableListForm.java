/* Stand-in for the workflow platform (see README): a row of a form's variable list: the variable's id
 * (VarName), value, kind (VarType: VariableToProcess_UPDATE, VARIABLE_SET, SET_DEFAULT ...), whether
 * a variable-set value comes from the form itself (local) and its subtype. */
package com.talrarex.struts.form;

public class VariableListForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    public String VarName;
    public String VarValue;
    public String VarID;
    public String VarShow;
    public String VarType;
    private boolean local;
    private String varSubType;

    public String getVarName() {
        return VarName;
    }

    public void setVarName(String varName) {
        VarName = varName;
    }

    public String getVarValue() {
        return VarValue;
    }

    public void setVarValue(String varValue) {
        VarValue = varValue;
    }

    public String getVarID() {
        return VarID;
    }

    public void setVarID(String varID) {
        VarID = varID;
    }

    public String getVarShow() {
        return VarShow;
    }

    public void setVarShow(String varShow) {
        VarShow = varShow;
    }

    public String getVarType() {
        return VarType;
    }

    public void setVarType(String varType) {
        VarType = varType;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getVarSubType() {
        return varSubType;
    }

    public void setVarSubType(String varSubType) {
        this.varSubType = varSubType;
    }
}

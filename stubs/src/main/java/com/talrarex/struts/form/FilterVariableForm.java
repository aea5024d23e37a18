/* Stand-in for the workflow platform (see README): a filter variable of a report (name and value). */
package com.talrarex.struts.form;

public class FilterVariableForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


}

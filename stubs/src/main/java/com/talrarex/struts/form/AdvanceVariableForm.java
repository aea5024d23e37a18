/* Stand-in for the workflow platform (see README): a field of the advanced process search. */
package com.talrarex.struts.form;

public class AdvanceVariableForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String name;
    private String viewname;
    private String value;
    private String value2;
    private Integer position;
    private Boolean active;
    private String sortType;
    private Boolean upperCase;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewname() {
        return viewname;
    }

    public void setViewname(String viewname) {
        this.viewname = viewname;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public Boolean getUpperCase() {
        return upperCase;
    }

    public void setUpperCase(Boolean upperCase) {
        this.upperCase = upperCase;
    }

    /** How many fields the search form has. */
    public static final int CONST_INT_ADVANCE_FORM_SIZE = 100;

}

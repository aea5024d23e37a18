/* Stand-in for the workflow platform (see README): a setting of a data chooser field (id, label, default, allowed values). */
package com.talrarex.util.form.datachooser;

public class CustomKeys {

    private String id;
    private String descr;
    private String value;
    private String[] availableValues;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String[] getAvailableValues() {
        return availableValues;
    }

    public void setAvailableValues(String[] availableValues) {
        this.availableValues = availableValues;
    }
}

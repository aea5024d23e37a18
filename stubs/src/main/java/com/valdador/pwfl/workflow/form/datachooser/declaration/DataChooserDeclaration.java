/* Stand-in for the workflow platform (see README): a data chooser declared on a form field: the data chooser (id or
 * class name) and its parameter values; a value "#id" is the value of the variable id (for a row of a variable set,
 * the item of that row). */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataChooserDeclaration {

    private String id;
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private Integer row;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** The declaration is used in that row (from 0) of a variable set (table). */
    public void fromVariableSet(Integer row) {
        this.row = row;
    }

    public Integer getRow() {
        return row;
    }
}

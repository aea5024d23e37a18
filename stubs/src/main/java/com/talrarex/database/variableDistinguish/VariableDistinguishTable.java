/* Stand-in for the workflow platform (see README): a value highlighting of a list (pm_variabledistinguish): the
 * variable it looks at and its condition (once two values, a range; now a JSON list of conditions). */
package com.talrarex.database.variableDistinguish;

public class VariableDistinguishTable {

    private final Long id;
    private final String variableId;
    private final String variableName;
    private String variableValue;
    private String variableValue2;

    public VariableDistinguishTable(Long id, String variableId, String variableName, String variableValue, String variableValue2) {
        this.id = id;
        this.variableId = variableId;
        this.variableName = variableName;
        this.variableValue = variableValue;
        this.variableValue2 = variableValue2;
    }

    public Long getId() {
        return id;
    }

    public String getVariableId() {
        return variableId;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public String getVariableValue2() {
        return variableValue2;
    }

    public void setVariableValue2(String variableValue2) {
        this.variableValue2 = variableValue2;
    }
}

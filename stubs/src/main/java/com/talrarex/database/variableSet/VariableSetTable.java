/* Stand-in for the workflow platform (see README): a form value of a variable set saved for an activity. */
package com.talrarex.database.variableSet;

public class VariableSetTable {

    private final String sVariableValue;

    public VariableSetTable(String sVariableValue) {
        this.sVariableValue = sVariableValue;
    }

    public String getSVariableValue() {
        return sVariableValue;
    }
}

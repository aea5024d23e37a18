/* Stand-in for the workflow platform (see README): a variable of a process definition. */
package com.talrarex.util;

public class ActivityVariable {

    private final String m_sVariableName;

    public ActivityVariable(String variableName) {
        this.m_sVariableName = variableName;
    }

    public String getM_sVariableName() {
        return m_sVariableName;
    }
}

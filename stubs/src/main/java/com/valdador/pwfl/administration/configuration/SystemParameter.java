/* Stand-in for the workflow platform (see README): a system parameter with its text value. */
package com.valdador.pwfl.administration.configuration;

public class SystemParameter {

    private final String key;
    private final String valueString;

    public SystemParameter(String key, String valueString) {
        this.key = key;
        this.valueString = valueString;
    }

    public String getKey() {
        return key;
    }

    public String getValueString() {
        return valueString;
    }
}

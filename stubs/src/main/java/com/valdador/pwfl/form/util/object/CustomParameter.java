/* Stand-in for the workflow platform (see README): a parameter of an older-kind validator (name, value). */
package com.valdador.pwfl.form.util.object;

public class CustomParameter {

    private final String name;
    private final String value;

    public CustomParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

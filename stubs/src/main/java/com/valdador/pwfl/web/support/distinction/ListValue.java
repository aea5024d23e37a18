/* Stand-in for the workflow platform (see README): a choice of a list field (key and shown value). */
package com.valdador.pwfl.web.support.distinction;

public class ListValue {

    private final String key;
    private final String value;

    public ListValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

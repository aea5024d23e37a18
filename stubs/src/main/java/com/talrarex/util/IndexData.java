/* Stand-in for the workflow platform (see README): an index value of an archive document. */
package com.talrarex.util;

public class IndexData {

    private final long id;
    private final String name;
    private String value;

    public IndexData(long id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

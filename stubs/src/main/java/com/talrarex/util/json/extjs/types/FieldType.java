/* Stand-in for the workflow platform (see README): the type of a field of an ExtJS data store. */
package com.talrarex.util.json.extjs.types;

public enum FieldType {
    STRING("string"), INT("int"), FLOAT("float"), BOOLEAN("boolean"), DATE("date");

    private final String name;

    FieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/* Stand-in for the workflow platform (see README): a field of an ExtJS data store's metadata. */
package com.talrarex.util.json.extjs.objects;

import com.talrarex.util.json.extjs.types.FieldType;

public class Field {

    private final String name;
    private final String type;
    private final String mapping;
    private final String dateFormat;
    private final String sortType;
    private final String defaultValue;

    public Field(String name, FieldType type, String mapping, String dateFormat, String sortType, String defaultValue) {
        this.name = name;
        this.type = type == null ? null : type.getName();
        this.mapping = mapping;
        this.dateFormat = dateFormat;
        this.sortType = sortType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }
}

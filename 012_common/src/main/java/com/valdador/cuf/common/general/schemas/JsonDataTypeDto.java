package com.valdador.cuf.common.general.schemas;

/**
 * A JSON data type as the form lists it: its name and the name shown.
 */
public class JsonDataTypeDto {

    private final String name;
    private final String displayName;

    public JsonDataTypeDto(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}

package com.valdador.cuf.common.general.enums;

import com.valdador.cuf.common.general.schemas.JsonDataTypeDto;
import com.valdador.pwfl.translation.Translators;

/**
 * The types a value read from JSON data can be given when it is put into a form table.
 */
public enum JsonDataType {

    STRING("string"),
    INTEGER("integer"),
    FLOAT("float"),
    BOOLEAN("boolean"),
    DATE("date"),
    DATETIME("datetime");

    private final String name;

    JsonDataType(String name) {
        this.name = name;
    }

    public JsonDataTypeDto build() {
        return new JsonDataTypeDto(name, Translators.get(JsonDataType.class).getMessage("json.datatype." + name));
    }
}

/* Stand-in for the workflow platform (see README): the kinds of field a highlighting condition is defined with. */
package com.valdador.pwfl.web.support.distinction;

public enum FieldType {
    TEXT_FIELD("textfield"), DATE_FIELD("datefield"), VIEW_LIST("viewlist"), CUSTOM_LIST("customlist");

    private final String type;

    FieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

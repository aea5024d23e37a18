/* Stand-in for the workflow platform (see README): a highlighting condition: the comparator (its bean name) and its fields. */
package com.valdador.pwfl.web.dto.useraccount;

import com.valdador.pwfl.web.support.distinction.Field;

import java.util.List;

public class ConditionDto {

    private String type;
    private List<Field> fields;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }
}

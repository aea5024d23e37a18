/* Stand-in for the workflow platform (see README): a field chosen from a list of values. */
package com.valdador.pwfl.web.support.distinction;

import java.util.ArrayList;
import java.util.List;

public class ListField extends Field {

    private List<ListValue> values = new ArrayList<ListValue>();

    public ListField(String id, String name) {
        super(FieldType.CUSTOM_LIST.getType(), id, name);
    }

    public List<ListValue> getValues() {
        return values;
    }

    public void setValues(List<ListValue> values) {
        this.values = values;
    }
}

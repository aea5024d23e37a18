/* Stand-in for the workflow platform (see README): the context variables a component sets for the functions it calls. */
package com.valdador.pwfl.workflow.component;

import java.util.HashMap;
import java.util.Map;

public class ContextVariables {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void set(String id, Object value) {
        values.put(id, value);
    }

    public Object get(String id) {
        return values.get(id);
    }

    public java.util.Set<String> getIds() {
        return values.keySet();
    }
}

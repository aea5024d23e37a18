/* Stand-in for the workflow platform (see README): a component's parameter values by id, each
 * already of its parameter's type. */
package com.valdador.pwfl.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Parameters {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String id, Object value) {
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String id) {
        return (T) values.get(id);
    }
}

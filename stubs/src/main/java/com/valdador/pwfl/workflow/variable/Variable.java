/* Stand-in for the workflow platform (see README): a process variable bound to an activity's context: reading
 * and writing it reads and writes the context. */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypeConverter;

import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class Variable {

    private final String id;
    private final String name;
    private final Type<?> type;
    private final Map<String, Object> context;

    public Variable(String id, String name, Type<?> type, Map<String, Object> context) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type<?> getType() {
        return type;
    }

    public Type<?> getBasicType() {
        return type.getBasicType();
    }

    public boolean isArray() {
        return type.isArray();
    }

    public Object getValue() {
        return context.get(id);
    }

    public void setValue(Object value) {
        context.put(id, TypeConverter.convert(value, type));
    }

    /** The value as the engine stores it: dates as java.util.Date. */
    public Object getValueAsBasicType() {
        Object value = getValue();
        if (value instanceof Object[]) {
            Object[] items = ((Object[]) value).clone();
            Object[] result = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = basic(items[i]);
            }
            return result;
        }
        return basic(value);
    }

    /** The value as a document index holds it. */
    public Object getValueAsPmidxType() {
        return getValueAsBasicType();
    }

    private static Object basic(Object value) {
        if (value instanceof LocalDate) {
            return ((LocalDate) value).toDate();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toDate();
        }
        return value;
    }

    @Override
    public String toString() {
        return id + " (" + type + ") = " + TypeConverter.toText(getValue());
    }
}

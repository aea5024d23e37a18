/* Stand-in for the workflow platform (see README): converts values between text (as settings, forms and the
 * database hold them) and the Java class of a type. */
package com.valdador.pwfl.core.type;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public final class TypeConverter {

    /** Converts a value to the type's Java class; arrays from a String are split on ';'. */
    public static Object convert(Object value, Type<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isArray()) {
            Object[] items;
            if (value instanceof String) {
                items = ((String) value).isEmpty() ? new Object[0] : ((String) value).split(";", -1);
            } else if (value.getClass().isArray()) {
                items = new Object[Array.getLength(value)];
                for (int i = 0; i < items.length; i++) {
                    items[i] = Array.get(value, i);
                }
            } else {
                items = new Object[] {value};
            }
            Object result = Array.newInstance(type.getBasicType().getJavaType(), items.length);
            for (int i = 0; i < items.length; i++) {
                Array.set(result, i, convert(items[i], type.getBasicType()));
            }
            return result;
        }
        Class<?> target = type.getJavaType();
        if (target.isInstance(value)) {
            return value;
        }
        String text = value instanceof Date ? null : value.toString().trim();
        if (target == String.class) {
            return toText(value);
        }
        if (text != null && text.isEmpty()) {
            return null;
        }
        if (target == Long.class) {
            return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(new BigDecimal(text).longValueExact());
        }
        if (target == Double.class) {
            return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
        }
        if (target == Boolean.class) {
            return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
        }
        if (target == LocalDate.class) {
            return value instanceof Date ? LocalDate.fromDateFields((Date) value) : new LocalDate(text.length() > 10 ? text.substring(0, 10) : text);
        }
        if (target == LocalDateTime.class) {
            return value instanceof Date ? LocalDateTime.fromDateFields((Date) value) : LocalDateTime.parse(text.replace(' ', 'T'));
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type);
    }

    /** The text form of a value, the inverse of convert. */
    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                text.append(i == 0 ? "" : ";").append(toText(Array.get(value, i)) == null ? "" : toText(Array.get(value, i)));
            }
            return text.toString();
        }
        return value.toString();
    }

    private TypeConverter() {
    }
}

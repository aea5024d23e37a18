/* Stand-in for the workflow platform (see README): turns text into a value of the type a variable holds. */
package com.talrarex.util;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class ParseUtils {

    /** The text as a value of the current value's type (text when there is none or it does not parse). */
    public static Object SetObjectValue(Object current, String text) {
        if (current == null || text == null || current instanceof String) {
            return text;
        }
        try {
            String value = text.trim();
            if (current instanceof Long) {
                return value.isEmpty() ? null : Long.valueOf(value);
            }
            if (current instanceof Integer) {
                return value.isEmpty() ? null : Integer.valueOf(value);
            }
            if (current instanceof Double) {
                return value.isEmpty() ? null : Double.valueOf(value.replace(',', '.'));
            }
            if (current instanceof Float) {
                return value.isEmpty() ? null : Float.valueOf(value.replace(',', '.'));
            }
            if (current instanceof Boolean) {
                return Boolean.valueOf(value);
            }
            if (current instanceof LocalDate) {
                return value.isEmpty() ? null : LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value);
            }
            if (current instanceof LocalDateTime) {
                return value.isEmpty() ? null : LocalDateTime.parse(value.replace(' ', 'T'));
            }
        } catch (RuntimeException e) {
            return text;
        }
        return text;
    }
}

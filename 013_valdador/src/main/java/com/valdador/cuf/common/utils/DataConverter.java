/*
 * Static helpers that turn strings, database values and lists of row maps into the Java classes
 * used for workflow variable types. stringToObject parses text per type and recurses into itself
 * for each array element. convertObject coerces values that are already typed; for arrays it
 * routes through toObjects and convertArray, which call convertObject again for each element.
 * convertStringsToObjects and its three aliases map a parallel pair of value and type-name arrays.
 * The map-list helpers either pivot rows into a multimap keyed by column or stamp constant columns
 * onto every row in place.
 */
package com.valdador.cuf.common.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DataConverter {

    public static ListMultimap<String, Object> convertMapListToMultimap(List<Map<String, Object>> listOfMaps) {
        ListMultimap<String, Object> multimap = ArrayListMultimap.create();
        // Values keep row order under each key, so rows {a=1},{a=2,b=3} give a=[1,2] and b=[3]. A
        // key missing from a row simply has fewer entries, so the lists per key can differ in
        // length.
        for (Map<String, Object> row : listOfMaps) {
            for (String key : row.keySet()) {
                multimap.put(key, row.get(key));
            }
        }
        return multimap;
    }

    public static Object[] convertStringsToObjects(String[] params, String[] types) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	
	// The loop length comes from params. A shorter types array raises
	// ArrayIndexOutOfBoundsException, which is rethrown with a fixed message, while extra types
	// are ignored.
	Object[] parameters = new Object[params.length];
	try {
	    for (int j=0; j<params.length; j++) {
                // Type names are matched case-sensitively. For example, {"5","2.5"} with
                // {"integer","float"} gives Integer 5 and Double 2.5. An unknown name throws
                // IllegalArgumentException, and bad number text throws NumberFormatException from
                // valueOf.
                if (types[j].equals("string")) {
                    parameters[j] = params[j];
                } else if (types[j].equals("integer")) {
                    // This path yields Integer, while stringToObject yields Long for the INTEGER
                    // variable type.
                    parameters[j] = Integer.valueOf(params[j]);
                } else if (types[j].equals("float")) {
                    parameters[j] = Double.valueOf(params[j]);
                } else if (types[j].equals("date")) {
                    parameters[j] = new LocalDate(params[j]);
                } else {
                    throw new IllegalArgumentException("Zły typ parametru: " + types[j]);
                }
	    }
	} catch (ArrayIndexOutOfBoundsException ex) {
	    throw new ArrayIndexOutOfBoundsException("Liczba parametrów nie zgadza się z liczbą ich typów!");
	}

	return parameters;
    }

    /** The same as convertStringsToObjects. */
    public static Object[] convertStrings(String[] params, String[] types) {
        return convertStringsToObjects(params, types);
    }

    /** The same as convertStringsToObjects. */
    public static Object[] stringsToObjects(String[] params, String[] types) {
        return convertStringsToObjects(params, types);
    }

    /** The same as convertStringsToObjects. */
    public static Object[] convertObjects(String[] params, String[] types) {
        return convertStringsToObjects(params, types);
    }

    /**
     * Parses a text into a value of the variable type: numbers, true/false or 1, dates as
     * yyyy-MM-dd, date-times as yyyy-MM-dd HH:mm:ss; array elements are separated by ';'.
     */
    public static Object stringToObject(String value, Type<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isArray()) {
            // An empty string becomes a zero-length array rather than one empty element. "1;2"
            // under an integer array type gives two Long elements, because each item recurses with
            // the basic type.
            String[] items = value.isEmpty() ? new String[0] : value.split(";");
            Object array = Array.newInstance(type.getBasicType().getJavaType(), items.length);
            for (int i = 0; i < items.length; i++) {
                Array.set(array, i, stringToObject(items[i], type.getBasicType()));
            }
            return array;
        }
        if (type == Types.BOOLEAN) {
            // Only "true" in any case, or exactly "1", is true. Anything else is false, including
            // "yes" and " 1".
            return value.equalsIgnoreCase("true") || value.equals("1");
        } else if (type == Types.INTEGER) {
            return Long.valueOf(value.trim());
        } else if (type == Types.FLOAT) {
            // A decimal comma is accepted, so " 3,5 " becomes 3.5.
            return Double.valueOf(value.trim().replace(',', '.'));
        } else if (type == Types.DATE) {
            return new LocalDate(value.trim());
        } else if (type == Types.DATETIME) {
            return LocalDateTime.parse(value.trim(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        }
        // STRING and any type not listed above return the text unchanged.
        return value;
    }

    /** Adds the constant columns, with the same values, to every row. */
    public static List<Map<String, Object>> addConstantColumnsToMapList(List<Map<String, Object>> rows, Object[] constants, String[] columnIds) {
        for (Map<String, Object> row : rows) {
            // A null constants array leaves rows untouched, and columnIds must be at least as long
            // as constants. Rows are changed in place, and the same list is returned.
            for (int i = 0; constants != null && i < constants.length; i++) {
                row.put(columnIds[i], constants[i]);
            }
        }
        return rows;
    }

    /** Converts a value read from a database to the Java class of a variable type. */
    public static Object convertObject(Object value, Type<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isArray()) {
            // A scalar is wrapped as a one-element array. Any array, including a primitive one, is
            // copied element by element by toObjects, with Array.get boxing primitives, so an
            // int[] reaches convertArray as Integer objects.
            return convertArray(value.getClass().isArray() ? toObjects(value) : new Object[] {value}, type);
        }
        if (type == Types.STRING) {
            // A java.util.Date, including java.sql subclasses, becomes its yyyy-MM-dd text, and
            // the time part is dropped.
            return value instanceof Date ? new LocalDate(value).toString() : value.toString();
        } else if (type == Types.INTEGER) {
            // Non-numbers are parsed through BigDecimal, so "12.9" becomes 12 with the fraction
            // truncated.
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
        } else if (type == Types.FLOAT) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        } else if (type == Types.BOOLEAN) {
            // A Number is true when its int value is non-zero, so 0.5 gives false. Other values
            // fall back to stringToObject's text rules.
            return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                    : stringToObject(value.toString(), type);
        } else if (type == Types.DATE) {
            // Text is cut to its first 10 characters, its yyyy-MM-dd part, so a timestamp string
            // still parses. Text shorter than 10 characters throws
            // StringIndexOutOfBoundsException.
            return value instanceof Date ? LocalDate.fromDateFields((Date) value) : value instanceof LocalDate ? value
                    : new LocalDate(value.toString().trim().substring(0, 10));
        } else if (type == Types.DATETIME) {
            // The space between date and time is replaced by 'T' so the ISO parser accepts the
            // "date time" text form.
            return value instanceof Date ? LocalDateTime.fromDateFields((Date) value) : value instanceof LocalDateTime ? value
                    : LocalDateTime.parse(value.toString().trim().replace(' ', 'T'));
        }
        return value;
    }

    /** Converts a document index value to the Java class of a variable type. */
    public static Object convertObjectFromIndexType(Object value, Type<?> type) {
        return convertObject(value, type);
    }

    /** Converts every element to the element type of an array variable type. */
    public static Object[] convertArray(Object[] values, Type<?> type) {
        Type<?> element = type.getBasicType();
        Object array = Array.newInstance(element.getJavaType(), values.length);
        for (int i = 0; i < values.length; i++) {
            // Array.set throws IllegalArgumentException if a converted value does not fit the
            // element class returned by getJavaType.
            Array.set(array, i, convertObject(values[i], element));
        }
        return (Object[]) array;
    }

    private static Object[] toObjects(Object array) {
        Object[] objects = new Object[Array.getLength(array)];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = Array.get(array, i);
        }
        return objects;
    }
}

/*
 * Static helpers. One regroups a list of row maps into a multimap from column to values. The other
 * parses strings into typed query parameters, using a parallel array of type names.
 */
package com.valdador.precomponents.common.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class DataConverter {

    /**
     * Turns rows into columns: [{a=1,b=2},{a=3}] becomes a→[1,3], b→[2].
     */
    public static ListMultimap<String, Object> convertMapListToMultimap(List<Map<String, Object>> listOfMaps) {
        ListMultimap<String, Object> multimap = ArrayListMultimap.create();
        // Values keep row order within each key. A key missing from a row is simply skipped, so
        // the lists for different keys can differ in length and no longer line up by row.
        for (Map<String, Object> row : listOfMaps) {
            for (String key : row.keySet()) {
                multimap.put(key, row.get(key));
            }
        }
        return multimap;
    }

    /**
     * Converts each string according to the type at the same index ("string", "integer", "float",
     * "date").
     */
    public static Object[] convertStringsToObjects(String[] params, String[] types) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	
	Object[] parameters = new Object[params.length];
	// Only a types array shorter than params reaches the catch below; extra types are ignored.
	// Integer.valueOf and Double.valueOf throw NumberFormatException, which is an
	// IllegalArgumentException.
	try {
	    for (int j=0; j<params.length; j++) {
                if (types[j].equals("string")) {
                    parameters[j] = params[j];
                } else if (types[j].equals("integer")) {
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
}

/*
 * Static helpers that reshape string-keyed maps: converting every value of each map in a list to
 * text, swapping keys with values, and copying a map's keys into an array. The list methods build
 * new HashMaps and a new list and leave the input maps as they are.
 */
package com.valdador.cuf.util.collection.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	public static List<Map<String, String>> valuesToString(List<Map<String, Object>> data) {
		List<Map<String, String>> converted = new ArrayList<>();
		Map<String, String> convertedMap;
		for (Map<String, Object> map : data) {
			convertedMap = new HashMap<>();
			for (String key : map.keySet()) {
				// Null values stay null instead of becoming the text "null".
				convertedMap.put(key, castToString(map.get(key)));
			}
			converted.add(convertedMap);
		}
		return converted;
	}

	public static List<Map<String, String>> switchKeysWithValues(List<Map<String, String>> data) {
		List<Map<String, String>> converted = new ArrayList<>();
		Map<String, String> convertedMap;
		for (Map<String, String> map : data) {
			convertedMap = new HashMap<>();
			for (String key : map.keySet()) {
				// When two keys share a value, the key the source map yields last overwrites the
				// earlier one, so the result can have fewer entries.
				convertedMap.put(map.get(key), key);
			}
			converted.add(convertedMap);
		}
		return converted;
	}

	public static String[] keysToArray(Map<String, ?> data) {
		String[] array = new String[data.keySet().size()];
		int i = 0;
		for (String key : data.keySet()) {
			array[i] = key;
			i++;
		}
		return array;
	}

	@SuppressWarnings("squid:S1168")
	private static String castToString(Object object) {
		if(object== null)
			return null;

		return String.valueOf(object);
	}
}

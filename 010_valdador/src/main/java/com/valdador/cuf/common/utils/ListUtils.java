package com.valdador.cuf.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Typed copies of the column lists read from the database; the lists are mutable and keep nulls.
 */
public class ListUtils {

	public static List<String> objectAsStringList(List<Object> values) {
		List<String> list = new ArrayList<>();
		for (Object value : values) {
			list.add(value == null ? null : value.toString());
		}
		return list;
	}

	public static List<Double> objectAsDoubleList(List<Object> values) {
		List<Double> list = new ArrayList<>();
		for (Object value : values) {
			list.add(value == null ? null : ((Number) value).doubleValue());
		}
		return list;
	}

	public static List<Long> objectAsLongList(List<Object> values) {
		List<Long> list = new ArrayList<>();
		for (Object value : values) {
			list.add(value == null ? null : ((Number) value).longValue());
		}
		return list;
	}

	/** Replaces the nulls with 0.0 in place. */
	public static List<Double> setNullsToZeroes(List<Double> values) {
		values.replaceAll(value -> value == null ? 0.0 : value);
		return values;
	}

	public static List<Double> zeroDoubleList(int size) {
		return new ArrayList<>(Collections.nCopies(size, 0.0));
	}

	/** Dates as yyyy-MM-dd text; a null stays null. */
	public static LocalDate[] stringListToLocalDateArray(List<String> values) {
		LocalDate[] dates = new LocalDate[values.size()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = values.get(i) == null ? null : new LocalDate(values.get(i).length() > 10 ? values.get(i).substring(0, 10) : values.get(i));
		}
		return dates;
	}
}

/*
 * Provides set-style operations on arrays of strings, longs, doubles and dates for workflow
 * expressions to call, plus the current year. Each typed overload delegates to one generic helper.
 * The helper loads the inputs into LinkedHashSets, so duplicates collapse by equals and elements
 * keep their first-seen order. The resulting Object[] is then copied into an array of the caller's
 * element type. unionAll differs: it concatenates and keeps duplicates.
 */
package com.valdador.cuf.common.general.functions;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.joda.time.LocalDate;

@Functions
@FunctionsScript("/functions/general-functions.js")
public class GeneralFunctions {

	@Function
	public int currentYear(){
		// Uses a Calendar in the JVM's default time zone, so around New Year the result can differ
		// from the year in other zones.
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}
	
	@Function
	 public String[] intersect(String[] arr1, String[] arr2){
		 // The helper returns Object[], which cannot be cast to String[]. Arrays.copyOf with
		 // String[].class builds a new array of the right runtime type, and every overload below
		 // uses the same pattern.
		 Object[] objArray = getIntersect(arr1, arr2);
		 return Arrays.copyOf(objArray, objArray.length, String[].class);
	}
	@Function
	public Long[] intersect(Long[] arr1, Long[] arr2){
		Object[] objArray = getIntersect(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Long[].class);
	}
	@Function
	public Double[] intersect(Double[] arr1, Double[] arr2){
		// Doubles are compared with Double.equals, so 0.0 and -0.0 count as different values while
		// NaN matches NaN.
		Object[] objArray = getIntersect(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Double[].class);
	}
	@Function
	public LocalDate[] intersect(LocalDate[] arr1, LocalDate[] arr2){
		Object[] objArray = getIntersect(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, LocalDate[].class);
	}

	@Function
	public String[] except(String[] arr1, String[] arr2){
		Object[] objArray = getExcept(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, String[].class);
	}
	@Function
	public Long[] except(Long[] arr1, Long[] arr2){
		Object[] objArray = getExcept(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Long[].class);
	}
	@Function
	public Double[] except(Double[] arr1, Double[] arr2){
		Object[] objArray = getExcept(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Double[].class);
	}
	@Function
	public LocalDate[] except(LocalDate[] arr1, LocalDate[] arr2){
		Object[] objArray = getExcept(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, LocalDate[].class);
	}

	@Function
	public String[] union(String[] arr1, String[] arr2){
		Object[] objArray = getUnion(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, String[].class);
	}
	@Function
	public Long[] union(Long[] arr1, Long[] arr2){
		Object[] objArray = getUnion(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Long[].class);
	}
	@Function
	public Double[] union(Double[] arr1, Double[] arr2){
		Object[] objArray = getUnion(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Double[].class);
	}
	@Function
	public LocalDate[] union(LocalDate[] arr1, LocalDate[] arr2){
		Object[] objArray = getUnion(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, LocalDate[].class);
	}

	@Function
	public String[] symmetricDifference(String[] arr1, String[] arr2){
		Object[] objArray = getSymDifference(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, String[].class);
	}
	@Function
	public Long[] symmetricDifference(Long[] arr1, Long[] arr2){
		Object[] objArray = getSymDifference(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Long[].class);
	}
	@Function
	public Double[] symmetricDifference(Double[] arr1, Double[] arr2){
		Object[] objArray = getSymDifference(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, Double[].class);
	}
	@Function
	public LocalDate[] symmetricDifference(LocalDate[] arr1, LocalDate[] arr2){
		Object[] objArray = getSymDifference(arr1, arr2);
		return Arrays.copyOf(objArray, objArray.length, LocalDate[].class);
	}

	@Function
	public String[] unionAll(String[] arr1, String[] arr2){
		return getUnionAll(arr1, arr2);
	}
	@Function
	public Long[] unionAll(Long[] arr1, Long[] arr2){
		return getUnionAll(arr1, arr2);
	}
	@Function
	public Double[] unionAll(Double[] arr1, Double[] arr2){
		return getUnionAll(arr1, arr2);
	}
	@Function
	public LocalDate[] unionAll(LocalDate[] arr1, LocalDate[] arr2){
		return getUnionAll(arr1, arr2);
	}

	@Function
	public String[] distinct(String[] array){
		Object[] objArray = getDistinct(array);
		return Arrays.copyOf(objArray, objArray.length, String[].class);
	}
	@Function
	public Long[] distinct(Long[] array){
		Object[] objArray = getDistinct(array);
		return Arrays.copyOf(objArray, objArray.length, Long[].class);
	}
	@Function
	public Double[] distinct(Double[] array){
		Object[] objArray = getDistinct(array);
		return Arrays.copyOf(objArray, objArray.length, Double[].class);
	}
	@Function
	public LocalDate[] distinct(LocalDate[] array){
		Object[] objArray = getDistinct(array);
		return Arrays.copyOf(objArray, objArray.length, LocalDate[].class);
	}

	/**
	 * Keeps arr1's distinct elements that also occur in arr2, in arr1's order: [a, b, a, c] and
	 * [c, a] give [a, c]. Neither array may be null, since building the list from a null array
	 * throws.
	 */
	private <T> Object[] getIntersect(T[] arr1, T[] arr2){
		Set<T> set1 = new LinkedHashSet<T>(Arrays.asList(arr1));  
		Set<T> set2 = new LinkedHashSet<T>(Arrays.asList(arr2)); 
		set1.retainAll(set2);
		return set1.toArray(new Object[set1.size()]);
	}

	/**
	 * Keeps arr1's distinct elements that are absent from arr2: [a, b, a, c] minus [c] gives [a,
	 * b].
	 */
	private <T> Object[] getExcept(T[] arr1, T[] arr2){
		Set<T> set1 = new LinkedHashSet<T>(Arrays.asList(arr1));  
		Set<T> set2 = new LinkedHashSet<T>(Arrays.asList(arr2)); 
		set1.removeAll(set2);
		return set1.toArray(new Object[set1.size()]);
	}

	/**
	 * Gives arr1's distinct elements followed by the new ones from arr2: [b, a] and [a, c] give
	 * [b, a, c].
	 */
	private <T> Object[] getUnion(T[] arr1, T[] arr2){
		Set<T> set1 = new LinkedHashSet<T>(Arrays.asList(arr1));  
		Set<T> set2 = new LinkedHashSet<T>(Arrays.asList(arr2)); 
		set1.addAll(set2);
		return set1.toArray(new Object[set1.size()]);
	}

	/**
	 * Built from two one-way differences, arr1 minus arr2 and then arr2 minus arr1, so the results
	 * from arr1 come first: [1, 2, 3] and [3, 4] give [1, 2, 4]. The two sets share no element, so
	 * addAll only appends.
	 */
	private <T> Object[] getSymDifference(T[] arr1, T[] arr2){
		Set<Object> set1 = new LinkedHashSet<Object>(Arrays.asList(getExcept(arr1, arr2)));  
		Set<Object> set2 = new LinkedHashSet<Object>(Arrays.asList(getExcept(arr2, arr1))); 
		set1.addAll(set2);
		return set1.toArray(new Object[set1.size()]);
	}

	@SuppressWarnings("unchecked")
	private <T> T[] getUnionAll(T[] arr1, T[] arr2){
		return (T[]) ArrayUtils.addAll(arr1, arr2);
	}

	private <T> Object[] getDistinct(T[] array){
		// Drops each repeat after its first occurrence: [3, 1, 3] gives [3, 1].
		Set<T> set = new LinkedHashSet<T>(Arrays.asList(array));
		return set.toArray();
	}
}

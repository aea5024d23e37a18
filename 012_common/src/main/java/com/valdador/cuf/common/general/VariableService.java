/*
 * Converts a string into a typed value and stores it on a workflow variable. The parser is chosen
 * by comparing the variable's type with the Types constants in turn. Array types first split the
 * string on semicolons through getStringArray, then parse each piece. A type that matches no
 * branch leaves the variable unchanged.
 */
package com.valdador.cuf.common.general;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class VariableService {

	/**
	 * Sets variable value from string.
	 * 
	 * @param variable - variable object
	 * @param value - string to parse
	 */
	public void setVariableFromString(Variable variable, String value) {
		if (value == null) {
			variable.setValue(null);
		} else if (variable.getType() == Types.BOOLEAN) {
			// Matching ignores case for "true", so "TRUE" and "True" give true, and "1" also gives
			// true; any other text, such as "yes" or "0", gives false rather than an error.
			boolean booleanValue = value.toLowerCase().equals("true") || value.equals("1") ? true : false;
			variable.setValue(booleanValue);
		} else if (variable.getType() == Types.FLOAT) {
			double doubleValue = Double.parseDouble(value);
			variable.setValue(doubleValue);
		} else if (variable.getType() == Types.INTEGER) {
			long longValue = Long.parseLong(value);
			variable.setValue(longValue);
		} else if (variable.getType() == Types.DATE) {
			LocalDate dateValue = new LocalDate(value);
			variable.setValue(dateValue);
		} else if (variable.getType() == Types.DATETIME) {
			// Only this exact pattern is accepted, so an ISO value with a 'T' separator or no
			// seconds throws instead of being stored.
			LocalDateTime dateTimeValue = LocalDateTime.parse(value, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
			variable.setValue(dateTimeValue);
		} else if (variable.getType() == Types.STRING) {
			variable.setValue(value);
		} 
		
		// ARRAYS
		
		else if (variable.getType() == Types.FLOAT_ARRAY) {
			String[] stringValuesArray = getStringArray(value);
			Double[] valuesArray = new Double[stringValuesArray.length];
			for (int i = 0; i < stringValuesArray.length; i++) {
				// A single element that fails to parse throws before setValue is reached, so the
				// variable keeps its previous value.
				valuesArray[i] = Double.parseDouble(stringValuesArray[i]);
			}

			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.INTEGER_ARRAY) {
			String[] stringValuesArray = getStringArray(value);
			Long[] valuesArray = new Long[stringValuesArray.length];
			for (int i = 0; i < stringValuesArray.length; i++) {
				valuesArray[i] = Long.parseLong(stringValuesArray[i]);
			}

			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.DATE_ARRAY) {
			String[] stringValuesArray = getStringArray(value);
			LocalDate[] valuesArray = new LocalDate[stringValuesArray.length];
			for (int i = 0; i < stringValuesArray.length; i++) {
				valuesArray[i] = new LocalDate(stringValuesArray[i]);
			}

			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.STRING_ARRAY) {
			String[] stringValuesArray = getStringArray(value);

			variable.setValue(stringValuesArray);
		}
	}
	
	private String[] getStringArray(String value) {
		// An empty string gives an empty array because split would return one empty element, which
		// the numeric parsers would reject. split also drops trailing empty pieces, so "1;2;"
		// gives two elements.
		return value.equals("") ? new String[0] : value.split(";");
	}
}

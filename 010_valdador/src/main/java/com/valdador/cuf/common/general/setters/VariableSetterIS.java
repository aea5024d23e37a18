/*
 * Declares a workflow variable setter whose two parameters, "variables" and "values", are parallel
 * arrays. `set` pairs them by index and turns each string into a value of the target variable's
 * type. Arrays come from semicolon-separated text. The ids declared in `definition` are the keys
 * `set` reads back, so the two must stay in step.
 */
package com.valdador.cuf.common.general.setters;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@VariableSetter
public class VariableSetterIS {
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder.id("variable-setter")
			   .name("setter.variable-setter-is.name")
			   .description("setter.variable-setter-is.desc")
			   .category(Categories.GENERAL)
			   .icon(SilkIconPack.APPLICATION_FORM)
			   .parameter()
			   		.id("variables")
			   		.name("setter.variable-setter-is.variables.name")
			   		.type(Types.VARIABLE_ARRAY)
			   		.create()
			   .parameter()
			   		.id("values")
			   		.name("setter.variable-setter-is.values.name")
			   		.type(Types.STRING_ARRAY)
			   		.create();
	}
	
	/**
	 * Pairs each variable with the string at the same index. If `values` is shorter than
	 * `variables`, this throws ArrayIndexOutOfBoundsException, and any extra values are ignored.
	 */
	public void set(Parameters params, AcceptanceContext context, ActivityContextMap contextMap) {
		Variable[] variables = params.get("variables");
		String[] values = params.get("values");
		for (int i = 0; i < variables.length; i ++) {
			setVariableFromString(variables[i], values[i]);
		}
	}
	
	/**
	 * Picks the conversion by comparing the variable's type by identity against the `Types`
	 * constants. A null value clears a variable of any type. A variable whose type matches no
	 * branch is left unchanged.
	 */
	private void setVariableFromString(Variable variable, String value) {	
		if (value == null) {
			variable.setValue(null);
		} else if (variable.getType() == Types.BOOLEAN) {
			// Never throws: "TRUE" and "true" give true, "1" gives true, and anything else, such
			// as "yes" or "0", gives false.
			boolean boolValue = value.toLowerCase().equals("true") || value.equals("1");
			variable.setValue(boolValue);
		} else if (variable.getType() == Types.FLOAT) {
			double doubleValue = Double.parseDouble(value);
			variable.setValue(doubleValue);
		} else if (variable.getType() == Types.INTEGER) {	
			// Text such as "1.5" makes `parseLong` throw NumberFormatException, and that exception
			// propagates to the caller of `set`.
			long longValue = Long.parseLong(value);
			variable.setValue(longValue);
		} else if (variable.getType() == Types.DATE) {
			// Joda's `LocalDate(Object)` constructor expects ISO-8601 date text and throws on any
			// other format.
			LocalDate dateValue = new LocalDate(value);
			variable.setValue(dateValue);
		} else if (variable.getType() == Types.DATETIME) {			
			// Unlike DATE, this uses an explicit pattern that needs a space separator and seconds,
			// so text without seconds fails to parse.
			LocalDateTime dateValue = LocalDateTime.parse(value, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
			variable.setValue(dateValue);		
		} else if (variable.getType() == Types.STRING) {
			variable.setValue(value);
		} else if (variable.getType() == Types.FLOAT_ARRAY) {
			String[] stringValuesArray = getStringArray(value);
			Double[] valuesArray = new Double[stringValuesArray.length];
			for (int i = 0; i < stringValuesArray.length; i++) {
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
	
	/**
	 * An empty string gives a zero-length array, whereas `split` would give one empty element.
	 * Because `split` drops trailing empties, "1;2;" gives ["1","2"]. An inner empty, as in
	 * "1;;2", stays and then fails numeric parsing.
	 */
	private String[] getStringArray(String value) {
		String[] stringValuesArray;
		if (value.equals("")) {
			stringValuesArray = new String[0];
		} else {
			stringValuesArray = value.split(";");
		}
		return stringValuesArray;
	}
}

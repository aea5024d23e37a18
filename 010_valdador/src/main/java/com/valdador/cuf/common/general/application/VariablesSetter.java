/*
 * Implements a workflow automatic task that assigns literal text values to workflow variables.
 * definition registers two array parameters, and execute pairs each output variable with the value
 * at the same index. setVariableFromString converts that text according to the variable's declared
 * type, and array types take one semicolon-separated string that getStringArray splits.
 */
package com.valdador.cuf.common.general.application;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@Application
public class VariablesSetter {

	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder.id("variablesSetter-auto-task")
		.name("application.variablesSetter-auto-task.name")
		.description("application.variablesSetter-auto-task.desc")
		.category(Categories.GENERAL)
		.parameter()
			.id("initializationValues")
			.name("application.variablesSetter-auto-task.initializationValues.name")
			.description("application.variablesSetter-auto-task.initializationValues.desc")
			.type(Types.STRING_ARRAY)
			.create()
		.parameter()
			.id("outputVariables")
			.name("application.variablesSetter-auto-task.outputVariables.name")
			.description("application.variablesSetter-auto-task.outputVariables.desc")
			.type(Types.VARIABLE_ARRAY)
			.create();
	}
	
	/**
	 * The loop walks outputVariables, so initializationValues needs at least as many entries, and
	 * extra values are ignored. A parse failure throws out of the loop, leaving the variables
	 * before the failing index already set.
	 */
	public void execute(@Param String[] initializationValues, @Param Variable[] outputVariables){
		for (int i =0;i< outputVariables.length;i++){
			setVariableFromString(outputVariables[i], initializationValues[i]);
		}
	}
	
	//value - numbers, true/false or 1, date as yyyy-MM-dd, datetime as yyyy-MM-dd HH:mm:ss, string; array elements separated by ';'
	private void setVariableFromString(Variable variable, String value){
		// A null value clears the variable whatever its type. A variable whose type matches none
		// of the branches below is left unchanged.
		if (value == null){
			variable.setValue(null);
		}else if (variable.getType() == Types.BOOLEAN){
			// Only the word is compared case-insensitively: "TRUE" and "1" give true, while "yes",
			// "0" or "" give false, and no input throws here.
			boolean booleanValue = (value.toLowerCase().equals("true") || value.equals("1"));
			variable.setValue(booleanValue);
		} else if (variable.getType() == Types.FLOAT){
			double doubleValue = Double.parseDouble(value);
			variable.setValue(doubleValue);
		} else if (variable.getType() == Types.INTEGER){
			long longValue = Long.parseLong(value);
			variable.setValue(longValue);
		} else if (variable.getType() == Types.DATE){
			LocalDate dateValue = new LocalDate(value);
			variable.setValue(dateValue);
		} else if (variable.getType() == Types.DATETIME){
			// The text must hold the date, a space, then hours, minutes and seconds; a bare date
			// or a value with a 'T' separator fails to parse.
			LocalDateTime dateTimeValue = LocalDateTime.parse(value, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
			variable.setValue(dateTimeValue);
		} else if (variable.getType() == Types.STRING){
			variable.setValue(value);
		} else if (variable.getType() == Types.FLOAT_ARRAY){
			String[] stringValuesArray = getStringArray(value);
			Double[] valuesArray = new Double[stringValuesArray.length];
			// Each element is parsed on its own, so one bad element, such as the empty one in
			// "1;;2", aborts the whole variable with a NumberFormatException.
			for (int i =0;i< stringValuesArray.length;i++){
				valuesArray[i] = Double.parseDouble(stringValuesArray[i]);
			}
			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.INTEGER_ARRAY){
			String[] stringValuesArray = getStringArray(value);
			Long[] valuesArray = new Long[stringValuesArray.length];
			for (int i =0;i< stringValuesArray.length;i++){
				valuesArray[i] = Long.parseLong(stringValuesArray[i]);
			}
			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.DATE_ARRAY){
			String[] stringValuesArray = getStringArray(value);
			LocalDate[] valuesArray = new LocalDate[stringValuesArray.length];
			for (int i =0;i< stringValuesArray.length;i++){
				valuesArray[i] = new LocalDate(stringValuesArray[i]);
			}
			variable.setValue(valuesArray);
		} else if (variable.getType() == Types.STRING_ARRAY){
			String[] stringValuesArray = getStringArray(value);
			variable.setValue(stringValuesArray);
		}
	}
	
	/**
	 * An empty string gives an empty array instead of the one-element array [""] that split would
	 * return. "a;b;" gives [a, b] because split drops trailing empty strings.
	 */
	private String[] getStringArray(String value){
		return (value.equals("")) ? new String[0] : value.split(";");
	}
}

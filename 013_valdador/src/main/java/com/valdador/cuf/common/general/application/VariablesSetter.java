/*
 * Assigns workflow variables from text values supplied as a string array. The definition declares
 * two parameters, the values and the target variables, and execute pairs them by index. For each
 * pair, setVariable converts the text according to the variable's declared type before storing it.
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

@Application
public class VariablesSetter {

	@Define
	public void definition(final ApplicationDefinitionBuilder builder) {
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
	 * The loop is bounded by outputVariables, so initializationValues needs at least as many
	 * entries or an ArrayIndexOutOfBoundsException stops the run; any extra values are ignored.
	 */
	public void execute(@Param String[] initializationValues, @Param Variable[] outputVariables) {
		
		for(int i = 0; i< outputVariables.length; i++)
		{
			setVariable(outputVariables[i], initializationValues[i]);
		}
	}
	
	private void setVariable(Variable variable, String value)
	{
		// Types are compared by reference against the Types constants, and a variable whose type
		// matches none of the branches is left unchanged without any error.
		if(variable.getType() == Types.BOOLEAN)
		{	
			
             // "TRUE", "True" or "true", or exactly "1", give true; every other text, such as
             // "yes" or "0", gives false. A null value throws NullPointerException.
             final boolean bool = ((value.toLowerCase().equals("true") || value.equals("1")) ? true : false);
             
             variable.setValue(bool);
             
		}
		else if(variable.getType() == Types.FLOAT)
		{
			// Unparsable text throws NumberFormatException, which is not caught here, so variables
			// handled earlier in the loop keep their new values and later ones are not set.
			double fl = Double.parseDouble(value);
			variable.setValue(fl);
		}
		else if(variable.getType() == Types.INTEGER)
		{
			long in = Long.parseLong(value);
			variable.setValue(in);
		}
		else if(variable.getType() == Types.DATE)
		{
			// Joda-Time parses ISO-8601 text here, and malformed text throws
			// IllegalArgumentException.
			LocalDate d = new LocalDate(value);
			variable.setValue(d);
		}
		else if(variable.getType() == Types.DATETIME)
		{
			LocalDateTime t = new LocalDateTime(value);
			variable.setValue(t);		
		}
		else if(variable.getType() == Types.STRING)
		{
			variable.setValue(value);
		}		
	}
}

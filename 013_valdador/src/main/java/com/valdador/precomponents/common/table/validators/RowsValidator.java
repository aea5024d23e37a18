/*
 * Checks every row of a table column against a boolean function and reports the first row that
 * fails. definition() declares the "currentRow" context variable and four parameters; validate()
 * receives them by matching @Param names, sets currentRow to each row index in turn and calls the
 * function, which can then read the row being checked.
 */
package com.valdador.precomponents.common.table.validators;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import org.apache.log4j.Logger;

@Validator
@Deprecated
public class RowsValidator {
	
	public static Logger  log = Logger.getLogger(RowsValidator.class);
	
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		builder
			.id("rows-validator")
			.name("validator.rows-validator.name")
			.description("validator.rows-validator.desc")
			.icon(SilkIconPack.APPLICATION)
			.category(Categories.PROTOTYPE)
			.contextVariable()
				.id("currentRow")
				.name("validator.rows-validator.currentRow.name")
				.type(Types.INTEGER)
				.create()
			.parameter()
				.id("function")
				.name("validator.rows-validator.function.name")
				.type(Types.FUNCTION)
				.create()
			.parameter()
				.id("column")
				.name("validator.rows-validator.column.name")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("confirmation")
				.name("validator.rows-validator.confirmation.name")
				.type(Types.BOOLEAN)
				.create()
			.parameter()
				.id("alert")
				.name("validator.rows-validator.alert.name")
				.description("validator.rows-validator.alert.desc")
				.type(Types.STRING)
				.create();
	}
	
	/**
	 * Adds at most one entry to errors per call, because the loop stops at the first failing row.
	 */
	public void validate(
			@Param("function") FunctionCall function,
			@Param("column") Variable column,
			@Param("confirmation") Boolean confirmation,
			@Param("alert") String alert,
			ContextVariables contextVariables, 
			ValidationErrors errors,
			Translator translator,
			ActivityContextMap contextmap) {
		// The column value is cast to Object[], one element per row.
		Object[] rows = (Object[]) column.getValue();
		for (int i=0; i<rows.length; ++i) {
			// a single null row means the table is empty
			if (rows.length==1 && rows[0]==null) {
				break;
			}
			// Must come before function.call(). Example: with three rows and a false result for
			// row 1, currentRow is set to 0, then 1, one error is added, and row 2 is never
			// checked.
			contextVariables.set("currentRow", i);
			// The function's result is cast and unboxed to boolean, so it has to return a Boolean.
			if ((boolean)function.call()==false) {
				if (confirmation) {
					// With confirmation set, the alert becomes a confirmation titled by the
					// translated "validator.title_default" key instead of a plain error.
					errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
				} else {
					errors.add(alert);
				}
				break;
			}
		}
	}
}

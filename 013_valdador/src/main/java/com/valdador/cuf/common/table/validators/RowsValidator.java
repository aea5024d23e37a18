/*
 * Form validator that evaluates a boolean function once per row of a table column and publishes
 * the row index as the currentRow context variable, so the function can read it. definition
 * registers the validator id, that context variable and four parameters. validate walks the column
 * array, stops at the first row for which the function returns false, and records the alert text
 * either as a confirmation or as a plain error. At most one message is added per call.
 */
package com.valdador.cuf.common.table.validators;

import com.valdador.cuf.common.Categories;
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

@Deprecated
@Validator
public class RowsValidator {

    public static Logger log = Logger.getLogger(RowsValidator.class);

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
	// The parameter ids declared here are the same strings that validate names in its @Param
	// annotations, so renaming one side without the other breaks the link.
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

    public void validate(@Param("function") FunctionCall function, @Param("column") Variable column, @Param("confirmation") Boolean confirmation, @Param("alert") String alert, ContextVariables contextVariables, ValidationErrors errors, Translator translator, ActivityContextMap contextmap) {
        
	// The column is expected to hold an Object[] of rows. Any other value fails at this cast with
	// a ClassCastException, and a null value fails at rows.length.
	Object[] rows = (Object[])column.getValue();     
        
	for (int i = 0; i < rows.length; i++) {
            // a single null row means the table is empty
            if ((rows.length == 1) && (rows[0] == null)) {
                break;
            }
            
	    // The index is set before each call so the function sees the row being checked. Rows are
	    // 0-based, so the third row is currentRow 2.
	    contextVariables.set("currentRow", i);
	    // The function result is unboxed as Boolean, and one false result fails validation for the
	    // whole table.
	    if (!(Boolean)function.call()) {
	       if (confirmation) {
	           errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
	       } else {
	           errors.add(alert);
	       }
	       // Stopping here means only the first failing row produces a message, even if later rows
	       // would also fail.
	       break;
	    }
	}
    }

}

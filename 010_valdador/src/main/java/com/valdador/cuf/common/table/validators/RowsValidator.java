/*
 * Checks every row of a table against a configured boolean function and reports the alert once, as
 * an error or a confirmation, on the first row that fails. For each row index, validate writes
 * currentRow into the shared context variables before calling the function, so the function can
 * address that row through the variable. This set-then-call order is what lets each call see a
 * different row.
 */
package com.valdador.cuf.common.table.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.validators.ExistInDBValidator;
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
public class RowsValidator {

    /**
     * The logger is keyed to ExistInDBValidator, so its output appears under that class's category
     * rather than this one's.
     */
    public static Logger log = Logger.getLogger(ExistInDBValidator.class);

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        // CurrentRow is declared as an integer context variable, not a parameter, and validate
        // assigns it on every iteration. The function parameter's result is read as a Boolean.
        builder.id("rows-validator")
                .name("validator.rows-validator.name")
                .description("validator.rows-validator.desc")
                .icon(SilkIconPack.APPLICATION)
                .category(Categories.TABLE)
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
     * Column must hold an Object[]. The function result is cast to Boolean and unboxed, so a null
     * result throws a NullPointerException. An empty array runs no iterations and reports nothing.
     */
    public void validate(@Param("function") FunctionCall functionCall,
            @Param("column") Variable column,
            @Param("confirmation") Boolean confirmation,
            @Param("alert") String alert,
            ContextVariables contextVariables,
            ValidationErrors errors,
            Translator translator,
            ActivityContextMap contextmap) {

        Object[] rows = (Object[]) column.getValue();

        for (int i = 0; i < rows.length; i++) {

            // a single empty row means the table is empty
            if (rows.length == 1 && rows[0] == null) {
                break;
            }

            contextVariables.set("currentRow", i);
            Boolean value = (Boolean) functionCall.call();

            if (!value) {
                if (confirmation) {
                    errors.addConfirmation(alert,
                            translator.getMessage("validator.title_default"));
                } else {
                    errors.add(alert);
                }
                // Stopping at the first failing row means at most one message per validation. For
                // example, if rows 2 and 5 both fail, one alert is added and currentRow is left at
                // 2.
                break;
            }

        }
    }
}

/*
 * Declares a form validator that evaluates a user-supplied function, which must return a boolean.
 * With a row flag set, it calls the function once per table row, setting the row index in the
 * "rowId" and "everyRow" or "anyRow" context variables before each call and collecting the indexes
 * that fail. With no row flag, it calls the function once. On failure, `chooseMsg` reports a
 * global message, per-variable local messages, or both. An ArrayIndexOutOfBoundsException anywhere
 * in the cause chain is turned into a table-length error instead of being thrown.
 */
package com.valdador.cuf.common.general.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Validator
public class ValidateUsingFunction {
    private static final Logger log = LoggerFactory.getLogger(ValidateUsingFunction.class);

    @Define
    public void definition(ValidatorDefinitionBuilder builder) {
        builder
        	.id("function-based-validator")
        	.name("validator.function.name")
            .description("validator.function.desc")
            .category(Categories.GENERAL)
            .icon(SilkIconPack.SCRIPT)
            .parameter()
            	.id("function")
                .name("validator.function.function_param.name")
                .description("validator.function.function_param.desc")
                .type(Types.FUNCTION)
                .create()
            .parameter()
                .id("messageType")
                .name("validator.function.messageType.name")
                .description("validator.function.messageType.desc")
                .defaultValue("global")
                .type(Types.STRING)
                .create()
            .parameter()
                .id("confirmation")
                .name("validator.confirm_param.name_default")
                .description("validator.confirm_param.desc_default")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .optional()
                .create()
            .parameter()
                .id("alert")
                .name("validator.function.alert_global.name")
                .description("validator.alert_param.desc_default")
                .type(Types.STRING)
                .optional()
                .create()
            .parameter()
                .id("tableOn")
                .name("validator.function.tableOn.name")
                .description("validator.function.tableOn.desc")
                .type(Types.STRING)
                .defaultValue("noTable")
                .optional()
                .create()
            .parameter()
                .id("everyRowAvailable")
                .name("validator.function.everyRowAvailable.name")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .optional()
                .create()
            .parameter()
                .id("anyRowAvailable")
                .name("validator.function.anyRowAvailable.name")
                .type(Types.BOOLEAN)
                .defaultValue(false)
                .optional()
                .create()
            .parameter()
                .id("tableLength")
                .name("validator.function.tableLength.name")
                .description("validator.function.tableLength.desc")
                .type(Types.INTEGER)
                .optional()
                .create()
            .parameter()
            	.id("variable")
                .name("validator.function.variable.name")
                .description("validator.function.variable.desc")
                .type(Types.VARIABLE_ARRAY)
                .optional()
                .create()
            .parameter()
            	.id("variableMessage")
                .name("validator.function.variableMessange.name")
                .description("validator.function.variableMessange.desc")
                .type(Types.STRING_ARRAY)
                .optional()
                .create()
            .contextVariable()
            	.id("everyRow")
            	.name("validator.function.everyRow.name")
            	.type(Types.INTEGER)
                .hidden()
                .create()
            .contextVariable()
            	.id("anyRow")
            	.name("validator.function.anyRow.name")
            	.type(Types.INTEGER)
                .hidden()
                .create()
            .contextVariable()
            	.id("rowId")
            	.name("validator.function.anyRow.name")
            	.type(Types.INTEGER)
                .create();
    }

    /**
     * Spring's `Assert.isTrue` throws IllegalArgumentException when the function does not return
     * BOOLEAN. That exception is logged at debug level and rethrown. Exceptions from inside
     * `valid` are already wrapped in RuntimeException, so they bypass this catch.
     */
    public void validate(@Param FunctionCall function, @Param Integer tableLength, @Param String messageType,
                         @Param Boolean confirmation, @Param String alert, @Param Variable[] variable,
                         @Param String[] variableMessage,
                         @Param Boolean everyRowAvailable, @Param Boolean anyRowAvailable,
                         ContextVariables contextVariables, ValidationErrors errors, Translator translator) {
        try{
            Type<?> type = function.getReturnType();
            Assert.isTrue(type == Types.BOOLEAN, "Wrong type of returned function value.");
            valid(function, confirmation, alert, tableLength,everyRowAvailable, anyRowAvailable, messageType, variable, variableMessage,
                    contextVariables, errors, translator);
        }catch (IllegalArgumentException e){
            log.debug(e.getMessage());
            throw e;
        }
    }

    /**
     * The every-row check comes first. When it passes or is off, the any-row check runs if its
     * flag is set, so with both flags on, both can run. The single call happens only when both
     * flags are false. `rowNotValid` is shared: a passing every-row check adds nothing, so the
     * list then holds only any-row failures.
     */
    private void valid(FunctionCall function, Boolean confirmation, String alert, Integer tableLength,
                       Boolean everyRowAvailable, Boolean anyRowAvailable,
                       String msgType, Variable[] variables, String[] messages,
                       ContextVariables contextVariables, ValidationErrors errors, Translator translator) {
        List<Integer> rowNotValid = new ArrayList<>();
        try {

            if (everyRowAvailable && !everyRowValidate(tableLength, contextVariables, function, rowNotValid)) {
                chooseMsg(msgType, confirmation, alert, translator, errors, variables, messages, rowNotValid);
            } else if (anyRowAvailable && !anyRowValidate(tableLength, contextVariables, function, rowNotValid)) {
                chooseMsg(msgType, confirmation, alert, translator, errors, variables, messages, rowNotValid);
            } else if(!everyRowAvailable && !anyRowAvailable && !(Boolean) function.call()){
                chooseMsg(msgType, confirmation, alert, translator, errors, variables, messages, rowNotValid);
            }

        } catch (Exception e) {
            // This covers cases such as `tableLength` being 5 while the function indexes a
            // 3-element array by "rowId". The translated message then gets " : 5" appended.
            if (checkArrayIndexOutOfBoundsException(e)) {
                globalMsg(confirmation, errors, translator.getMessage("validator.array_length_error") + " : " + tableLength, translator);
            } else {
                // Other failures are wrapped here, including a missing `tableLength` and
                // `localMsg`'s length assertion.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Walks the cause chain, so an ArrayIndexOutOfBoundsException wrapped by the function call is
     * still detected.
     */
    private boolean checkArrayIndexOutOfBoundsException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ArrayIndexOutOfBoundsException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes if at least one row returns true, but it evaluates every row and records each false
     * one. For example, with 3 rows giving true, false, false, it returns true with `rowNotValid`
     * [1,2], and no message is produced. A length of zero or less passes without calling the
     * function.
     */
    private boolean anyRowValidate(Integer tableLength, ContextVariables contextVariables, FunctionCall function, List<Integer> rowNotValid) {
        if (tableLength == null) {
            throw new IllegalArgumentException("Nie podano długości tabeli");
        }
        if (tableLength <= 0) {
            return true;
        }
        Boolean flag = false;
        for (int i = 0; i < tableLength; i++) {
            contextVariables.set("rowId", i);
            contextVariables.set("anyRow", i);
            if ((Boolean) function.call()) {
                flag = true;
            } else {
                rowNotValid.add(i);
            }

        }
        return flag;
    }

    /**
     * Fails if any row returns false and records all failing rows. For example, 3 rows giving
     * true, false, true return false with `rowNotValid` [1].
     */
    private boolean everyRowValidate(Integer tableLength, ContextVariables contextVariables, FunctionCall function, List<Integer> rowNotValid) {
        if (tableLength == null) {
            throw new IllegalArgumentException("Nie podano długości tabeli");
        }
        if (tableLength <= 0) {
            return true;
        }
        Boolean flag = true;
        for (int i = 0; i < tableLength; i++) {
            contextVariables.set("rowId", i);
            contextVariables.set("everyRow", i);
            if (!(Boolean) function.call()) {
                flag = false;
                rowNotValid.add(i);
            }
        }
        return flag;
    }

    /**
     * When `confirmation` is set, the message is added as a confirmation titled by the
     * "validator.title_default" translation. Otherwise it is added as a plain error. The text
     * comes from the optional "alert" parameter or the table-length message.
     */
    private void globalMsg(Boolean confirmation, ValidationErrors errors, String alert, Translator translator) {
        if (confirmation) {
            errors.addConfirmation(alert, translator.getMessage("validator.title_default"));
        } else {
            errors.add(alert);
        }
    }

    /**
     * Variables and messages are parallel arrays of equal length, and blank messages are skipped.
     * An array variable with no recorded failing rows, as in single-call mode, gets one message
     * prefixed with its name in brackets. Otherwise it gets one message per failing row, bound by
     * variable id and row index. A scalar variable gets its message bound by id.
     */
    private void localMsg(ValidationErrors errors, Variable[] variables, String[] messages, Translator translator, List<Integer> rowNotValid) {
        Assert.isTrue(variables.length == messages.length, "the table of variables and messages are not the same length");
        for (int i = 0; i < variables.length; i++) {
            if (!StringUtils.isBlank(messages[i])) {
                if (variables[i].isArray()) {
                    if (rowNotValid.isEmpty()) {
                        errors.add("[" + variables[i].getName() + "] " + messages[i]);
                    } else {
                        for (Integer rowIndex : rowNotValid) {
                            errors.add(messages[i], variables[i].getId(), rowIndex);
                        }
                    }
                } else {
                    errors.add(messages[i], variables[i].getId());
                }
            }
        }
    }

    private void chooseMsg(String msgType, Boolean confirmation, String alert,
                           Translator translator, ValidationErrors errors,
                           Variable[] variables, String[] messages, List<Integer> rowNotValid) {
        // Matching is case-insensitive, so "LocalAndGlobal" selects both messages. Any
        // unrecognised value falls back to the global message.
        switch (msgType.toLowerCase()) {
            case "global":
                globalMsg(confirmation, errors, alert, translator);
                break;
            case "local":
                localMsg(errors, variables, messages, translator, rowNotValid);
                break;
            case "localandglobal":
                globalMsg(confirmation, errors, alert, translator);
                localMsg(errors, variables, messages, translator, rowNotValid);
                break;
            default:
                globalMsg(confirmation, errors, alert, translator);
                break;

        }
    }

}

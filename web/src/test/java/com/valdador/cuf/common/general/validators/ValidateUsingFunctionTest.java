/*
 * Runs the function-based validator against one shared process with amount 5 and debit 1, -1, 0,
 * always with the alert Check the amounts. The tests show when a false function yields that alert
 * as an error or as a confirmation. They also show how local messages are written per variable and
 * per table row when the function is evaluated over rows, and which settings are rejected.
 */
package com.valdador.cuf.common.general.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidateUsingFunctionTest {

    private static String process;

    @BeforeAll
    static void process() throws Exception {
        process = CommonProcesses.start("common_faktury", "amount=5", "debit=1;-1;0");
    }

    private static ValidationErrors validate(String... parameters) throws Exception {
        String[] all = new String[parameters.length + 1];
        // Put first so that every call carries the alert; the caller's parameters follow it.
        all[0] = "alert=Check the amounts";
        System.arraycopy(parameters, 0, all, 1, parameters.length);
        return Platform.run(Kind.VALIDATOR, "function-based-validator", process, all).getErrors();
    }

    @Test
    void falseFunctionGivesTheAlertOrTheQuestion() throws Exception {
        assertTrue(validate("function=#amount > 0 and #amount < 10").isEmpty());
        assertEquals(List.of("Check the amounts"), validate("function=#amount > 5").getErrors());
        // With confirmation set, the same alert becomes a question to confirm instead of an error.
        ValidationErrors asked = validate("function=#amount > 5", "confirmation=true");
        assertTrue(asked.getErrors().isEmpty());
        assertEquals("Check the amounts", asked.getConfirmations().get(0).getMessage());
    }

    @Test
    void localMessagesMarkEachFailingRowOfTheTableAndTheOtherVariables() throws Exception {
        // rowId runs over rows 0 to 2: row 0 (value 1) passes while rows 1 (-1) and 2 (0) fail, so
        // rows are numbered from zero. Messages pair with variables by position: debit gets one
        // message per failing row, amount gets one without a row, and customer, whose message is
        // blank, gets none.
        assertEquals(List.of("Must be positive [debit, row 1]", "Must be positive [debit, row 2]", "See the rows [amount]"),
                validate("function=#debit[#rowId] > 0", "everyRowAvailable=true", "tableLength=3", "messageType=local",
                        "variable=debit;amount;customer", "variableMessage=Must be positive;See the rows; ").getErrors());
        // Only row 1 (-1) fails, so LocalAndGlobal gives the global alert followed by that row's
        // local message.
        assertEquals(List.of("Check the amounts", "Must be positive [debit, row 1]"), validate("function=#debit[#everyRow] >= 0",
                "everyRowAvailable=true", "tableLength=3", "messageType=LocalAndGlobal", "variable=debit",
                "variableMessage=Must be positive").getErrors());
        // Without table rows, the local message puts the variable name in brackets, starting with
        // a capital, before the text.
        assertEquals(List.of("[Debit] Too big"), validate("function=#amount < 5", "messageType=local", "variable=debit",
                "variableMessage=Too big").getErrors());
    }

    @Test
    void anyRowPassesWhenOneRowDoes() throws Exception {
        // Row 1 is negative, and one passing row is enough, so no error is given.
        assertTrue(validate("function=#debit[#anyRow] < 0", "anyRowAvailable=true", "tableLength=3").isEmpty());
        // No element is greater than 1, so the check fails and the alert is given.
        assertEquals(List.of("Check the amounts"), validate("function=#debit[#anyRow] > 1", "anyRowAvailable=true", "tableLength=3")
                .getErrors());
    }

    @Test
    void wrongSettingsAreRefusedOrReported() throws Exception {
        // A function that does not return a boolean is rejected with this message.
        assertEquals("Wrong type of returned function value.", assertThrows(IllegalArgumentException.class,
                () -> validate("function=#amount + 1")).getMessage());
        // Row checks without tableLength raise an exception.
        assertTrue(assertThrows(RuntimeException.class, () -> validate("function=#debit[#rowId] > 0", "everyRowAvailable=true"))
                .getMessage().contains("Nie podano długości tabeli"));
        // A table length of 4 against three debit elements is reported as an error naming the
        // length, not thrown.
        assertEquals(List.of("validator.array_length_error : 4"), validate("function=#debit[#rowId] > -5", "everyRowAvailable=true",
                "tableLength=4").getErrors());
    }
}

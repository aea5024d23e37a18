/*
 * Checks the two table validators on processes started with ';'-separated column values. rows
 * builds a row validator whose function is evaluated per row of the debit column with #currentRow
 * as the row index. columns builds the validator that flags rows where both debit and credit are
 * positive. Both helpers take a confirmation flag that switches the result between errors and
 * confirmations.
 */
package com.valdador.cuf.common.table.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The table validators: rows-validator (a function per row, #currentRow) and intersnack-col-validator (debit or credit). */
class TableValidatorsTest {

    private static ValidationErrors rows(String process, String function, boolean confirmation) throws Exception {
        // column=debit names the table whose rows are walked, and the function reads any column by
        // index.
        return Platform.run(Kind.VALIDATOR, "rows-validator", process, "function=" + function, "column=debit",
                "confirmation=" + confirmation, "alert=Wrong row").getErrors();
    }

    private static ValidationErrors columns(String process, boolean confirmation) throws Exception {
        return Platform.run(Kind.VALIDATOR, "intersnack-col-validator", process, "columnA=debit", "columnB=credit",
                "confirmation=" + confirmation, "alert=Debit or credit").getErrors();
    }

    @Test
    void rowsValidatorReportsTheFirstRowWhoseFunctionIsFalseOnce() throws Exception {
        String process = CommonProcesses.start("common_faktury", "debit=1;-2;-3", "credit=0;0;0");
        assertTrue(rows(process, "#debit[#currentRow] > -5", false).isEmpty());
        // Rows 1 and 2 both give a sum below zero, yet one error is expected, so the validator
        // stops at the first failing row.
        assertEquals(List.of("Wrong row"), rows(process, "#debit[#currentRow] + #credit[#currentRow] > 0", false).getErrors());
        assertEquals("Wrong row", rows(process, "#debit[#currentRow] > 0", true).getConfirmations().get(0).getMessage());
    }

    @Test
    void rowsValidatorChecksNothingInAnEmptyTable() throws Exception {
        // "debit=" gives a table with no rows, so the function is never evaluated.
        assertTrue(rows(CommonProcesses.start("common_faktury", "debit="), "#debit[#currentRow] > 0", false).isEmpty());
        // a form's empty table: one row without a value
        String process = CommonProcesses.start("common_faktury");
        // A JSON array holding one empty string is stored here. The validator still reports
        // nothing for this one blank row.
        Platform.db().update("UPDATE processdata SET value = '[\"\"]' WHERE processid = ? AND variableid = 'debit'", process);
        assertTrue(rows(process, "#debit[#currentRow] > 0", false).isEmpty());
        // "debit=;" gives two empty cells, which are checked. Row 0 fails #currentRow > 0, so the
        // error appears.
        assertEquals(List.of("Wrong row"), rows(CommonProcesses.start("common_faktury", "debit=;"), "#currentRow > 0", false).getErrors());
    }

    @Test
    void noRowMayHaveBothColumnsAboveZero() throws Exception {
        // The row pairs are (5,0), (0,3), (empty,4) and (2,empty), and in none are both values
        // above zero.
        assertTrue(columns(CommonProcesses.start("common_faktury", "debit=5;0;;2", "credit=0;3;4;"), false).isEmpty());
        // Rows (5,1) and (2,0.5) both fail, so the alert is expected once per failing row: two
        // errors.
        assertEquals(List.of("Debit or credit", "Debit or credit"),
                columns(CommonProcesses.start("common_faktury", "debit=5;1;0;2", "credit=1;0;3;0.5"), false).getErrors());
        assertEquals(1, columns(CommonProcesses.start("common_faktury", "debit=5", "credit=1"), true).getConfirmations().size());
    }
}

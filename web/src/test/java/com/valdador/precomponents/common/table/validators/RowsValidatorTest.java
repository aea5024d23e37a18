/*
 * Runs the rows validator by class name over a table variable given as a semicolon list, with a
 * boolean expression evaluated per row through #currentRow, and checks errors, confirmations and
 * the empty-table case.
 */
package com.valdador.precomponents.common.table.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The precomponents "rows-validator" (run by class name): a boolean function of each row, with currentRow. */
class RowsValidatorTest {

    private static final String VALIDATOR = "com.valdador.precomponents.common.table.validators.RowsValidator";

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
    }

    private static ValidationErrors validate(String process, String function, boolean confirmation) throws Exception {
        // column names the table variable whose rows are checked; alert is the message of a
        // failing row.
        return Platform.run(Kind.VALIDATOR, VALIDATOR, process, "function=" + function, "column=prices",
                "confirmation=" + confirmation, "alert=Zła cena").getErrors();
    }

    @Test
    void everyRowMustPassTheFunction() throws Exception {
        String process = Platform.startProcess("prices=1.5;20;3");
        assertTrue(validate(process, "#prices[#currentRow] > 0", false).isEmpty());
        // 20 fails < 10, so the alert comes back once as an error.
        assertEquals(List.of("Zła cena"), validate(process, "#prices[#currentRow] < 10", false).getErrors());
    }

    @Test
    void onlyTheFirstFailingRowIsReportedAsAConfirmationWhenAsked() throws Exception {
        // Rows 20 and 30 both fail, yet only one confirmation is expected.
        ValidationErrors errors = validate(Platform.startProcess("prices=20;30;3"), "#prices[#currentRow] < 10", true);
        assertEquals(List.of(), errors.getErrors());
        assertEquals(1, errors.getConfirmations().size());
        assertEquals("Zła cena", errors.getConfirmations().get(0).getMessage());
    }

    @Test
    void anEmptyTableHasNoRowToCheck() throws Exception {
        // An empty value gives zero rows, so no row can fail.
        assertTrue(validate(Platform.startProcess("prices="), "#prices[#currentRow] < 10", false).isEmpty());
    }
}

/*
 * Tests the budget-setter variable setter and the budget-validator validator against budget rows
 * inserted for the year client_26. data starts the harness, clears leftovers and inserts two
 * budget rows and one reserved/consumed row, and clean removes the client_26 rows of all three
 * tables after the tests. form starts a client process with one entry per "ck/rep_line/amount" row
 * in each ";"-joined variable. status runs the setter and reads status_budzetu back, and validate
 * runs the validator and returns its errors. The expected results follow from total minus consumed
 * minus reserved, compared with the summed rows of one key.
 */
package com.valdador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.Confirmation;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The budget setter and validator: form rows summed by budget key and checked against the budget tables. */
class BudgetComponentsTest {

    /**
     * Passed to both components; the assertions show the first text as the result for a key
     * without a budget row and the second as the result for an overrun.
     */
    private static final String STATUSES = "statusBudzetuWartosci=brak budzetu;brak srodkow";

    @BeforeAll
    static void data() throws Exception {
        // The harness must run first, so db() has a data source and the admin user the components
        // run as exists.
        Platform.harness();
        // Cleaning before inserting keeps rows left by an interrupted run from doubling the
        // budgets.
        clean();
        // client_ck1 / reporting line 4000100: 1000, of which 700 reserved and 100 consumed; client_ck2 / R2: 500
        Platform.db().update("INSERT INTO pm_cust_budzety (rok, mer, cer, ck, rep_line, unit, region, total, symbol_jo) VALUES"
                + " ('client_26', '03', 'C1', 'client_ck1', '4000100', 'U1', 'R1', 1000, 'JO1'),"
                + " ('client_26', '03', 'C1', 'client_ck2', 'R2', 'U1', 'R1', 500, 'JO1')");
        // Only client_ck1 has reserved and consumed amounts; client_ck2 has its full 500 left.
        Platform.db().update("INSERT INTO pm_client_budget_status (rok, mer, cer, ck, rep_line, unit, region, zarezerwowane, skonsumowane)"
                + " VALUES ('client_26', '03', 'C1', 'client_ck1', '4000100', 'U1', 'R1', 700, 100)");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_budzety WHERE rok = 'client_26'");
        Platform.db().update("DELETE FROM pm_client_budget_status WHERE rok = 'client_26'");
        // Process-held amounts are inserted by a test rather than by data, but they share the year
        // and are removed here as well.
        Platform.db().update("DELETE FROM pm_client_budget_process WHERE rok = 'client_26'");
    }

    /** A process with the year client_26, month 03, CER C1 and form rows "ck/rep_line/amount" of unit U1, region R1. */
    private static String form(String year, String... rows) throws Exception {
        List<String> ck = new ArrayList<String>();
        List<String> repLine = new ArrayList<String>();
        List<String> amount = new ArrayList<String>();
        for (String row : rows) {
            // The -1 limit keeps empty cells, so "/4000100/500" gives an empty CK, "4000100" and
            // "500".
            String[] cells = row.split("/", -1);
            ck.add(cells[0]);
            repLine.add(cells[1]);
            amount.add(cells[2]);
        }
        // Each row gets unit U1, region R1 and project P, so the i-th entry of every variable
        // describes row i.
        String units = String.join(";", Collections.nCopies(rows.length, "U1"));
        String regions = String.join(";", Collections.nCopies(rows.length, "R1"));
        // status_budzetu starts as ok, so any other value read by status was written by the
        // setter.
        return ClientProcess.start("rok=" + year, "mer=03", "cer=C1", "ck=" + String.join(";", ck), "rep_line=" + String.join(";", repLine),
                "projekt=" + String.join(";", Collections.nCopies(rows.length, "P")), "unit=" + units, "region=" + regions,
                "wartosc_netto=" + String.join(";", amount), "status_budzetu=ok");
    }

    private static Object status(String process) throws Exception {
        // Each parameter maps a component parameter to a process variable;
        // statusBudzetu=status_budzetu names the variable the setter writes, which is read from
        // the variables returned after the run.
        return ClientProcess.run(Kind.VARIABLE_SETTER, "budget-setter", process, "rok=rok", "cer=cer", "mer=mer", "ck=ck",
                "rep_line=rep_line", "projekt=projekt", "unit=unit", "region=region", "wartosc_netto=wartosc_netto",
                "statusBudzetu=status_budzetu", STATUSES).get("status_budzetu");
    }

    private static ValidationErrors validate(String process, String confirmation) throws Exception {
        // The validator's result is its errors rather than process variables, so it runs through
        // Platform.run. In the tests, a true second confirmation flag turns an overrun into a
        // confirmation, and a true first flag turns a missing budget into a confirmation.
        return Platform.run(Kind.VALIDATOR, "budget-validator", process, "rok=rok", "cer=cer", "mer=mer", "ck=ck", "rep_line=rep_line",
                "projekt=projekt", "unit=unit", "region=region", "wartosc_netto=wartosc_netto", "confirmation=" + confirmation, STATUSES)
                .getErrors();
    }

    private static List<String> confirmations(ValidationErrors errors) {
        List<String> all = new ArrayList<String>();
        // Title and message are joined with ": ", so each confirmation compares as a single
        // string.
        for (Confirmation confirmation : errors.getConfirmations()) {
            all.add(confirmation.getTitle() + ": " + confirmation.getMessage());
        }
        return all;
    }

    @Test
    void setterMarksTheLackOfMeansWhenTheRowsOfABudgetKeyExceedWhatIsLeft() throws Exception {
        // 250 + 150 on client_ck1: 1000 - 100 consumed - 700 reserved - 400 < 0 (the reporting line is matched by its first 5 characters)
        assertEquals("brak srodkow", status(form("client_26", "client_ck1/4000100/250", "client_ck2/R2/100", "client_ck1/4000100/150")));
    }

    @Test
    void setterAddsBackWhatTheProcessItselfHoldsAndMarksKeysWithoutBudget() throws Exception {
        String process = form("client_26", "client_ck1/4000100/400", "client_ck2/R2/100");
        Platform.db().update("INSERT INTO pm_client_budget_process (processid, rok, mer, cer, ck, rep_line, unit, region, kwota)"
                + " VALUES (?, 'client_26', '03', 'C1', 'client_ck1', '4000100', 'U1', 'R1', 300)", process);
        assertEquals("ok", status(process), "1000 - 100 - 700 + 300 - 400 = 0 is left");
        // client_ck9 / R9 has no budget row, so the result is the no-budget text even though
        // client_ck2 fits within its 500.
        assertEquals("brak budzetu", status(form("client_26", "client_ck2/R2/100", "client_ck9/R9/50")));
    }

    @Test
    void validatorReportsAnOverrunAsErrorOrAsConfirmation() throws Exception {
        String process = form("client_26", "client_ck1/4000100/250", "client_ck2/R2/100", "client_ck1/4000100/150");
        // 1000 - 700 reserved - 400 < 0
        assertEquals(List.of("Przekroczenie pozycji w budżecie na rok client_26 dla CK client_ck1 rep_line 40001% unit U1 region R1 cer C1 mer 03"),
                validate(process, "false;false").getErrors());
        // With the second flag true, the overrun leaves the error list and appears as a
        // confirmation that carries the no-means status text.
        ValidationErrors confirmed = validate(process, "false;true");
        assertEquals(List.of(), confirmed.getErrors());
        assertEquals(List.of("Przekroczenie: brak srodkow Czy chcesz kontynuować?"), confirmations(confirmed));
    }

    @Test
    void rowsOfOneBudgetPrefixAreCheckedTogether() throws Exception {
        // 4000100 and 4000199 share the budget of 40001%: 200 + 150 is over what is left, each alone is not
        String process = form("client_26", "client_ck1/4000100/200", "client_ck1/4000199/150");
        assertEquals("brak srodkow", status(process));
        // The validator reports the shared key once, with the reporting line written as the prefix
        // pattern 40001%.
        assertEquals(List.of("Przekroczenie pozycji w budżecie na rok client_26 dla CK client_ck1 rep_line 40001% unit U1 region R1 cer C1 mer 03"),
                validate(process, "false;false").getErrors());
    }

    @Test
    void validatorReportsAMissingBudgetAndAnUnknownYear() throws Exception {
        assertEquals(List.of("Brak pozycji w budżecie na rok client_26 dla CK client_ck9 rep_line R9 unit U1 region R1 cer C1 mer 03"),
                validate(form("client_26", "client_ck2/R2/100", "client_ck9/R9/50"), "false;false").getErrors());
        // client_99 has no budget rows at all. The validator flags the rok variable, and because
        // the first flag is true it adds a no-budget confirmation.
        ValidationErrors unknownYear = validate(form("client_99", "client_ck2/R2/100"), "true;false");
        assertEquals(List.of("validator.rok.invalid client_99 [rok]"), unknownYear.getErrors());
        assertEquals(List.of("Brak budżetu: brak budzetu Czy chcesz kontynuować?"), confirmations(unknownYear));
    }

    @Test
    void validatorPointsAtIncompleteRowsAndThenChecksNoBudget() throws Exception {
        // client_ck1 is over its budget, but the rows are to be completed first
        ValidationErrors errors = validate(form("client_26", "/4000100/500", "client_ck1/4000100/0", "client_ck1/4000100/600"), "false;false");
        // Each incomplete row gives two entries, one naming the variable and row index and one
        // without. Row 0 lacks a CK and row 1 has amount 0, and no overrun entry appears.
        assertEquals(List.of("Proszę uzupełnić CK [ck, row 0]", "Proszę uzupełnić CK", "Kwota wniosku nie może być 0 [wartosc_netto, row 1]",
                "Kwota wniosku nie może być 0"), errors.getErrors());
    }
}

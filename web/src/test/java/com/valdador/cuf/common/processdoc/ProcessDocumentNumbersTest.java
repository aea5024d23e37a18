/*
 * Checks number-giving components against the pm_sequences table. The clean method empties the
 * sequences these tests use, both before and after the class. The sequenced-number and route tests
 * compare against the counter value read back by current, while the journal test relies on the q9
 * counter starting afresh at 1. The acceptance test runs processes from numbers.xpdl to show how
 * taking a number behaves when the acceptance fails.
 */
package com.valdador.cuf.common.processdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Numbers of process documents: the sequenced number application (processdoc copy) and route, and
 * the correspondence journal number (E for electronic invoices, S otherwise, then the plant and
 * company symbols and a counter they share).
 */
class ProcessDocumentNumbersTest {

    /**
     * The current year as text; its last two digits or all four appear in the numbers.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    @BeforeAll
    @AfterAll
    static void clean() throws Exception {
        Platform.harness();
        // the journal counter's name is made of the two one-letter symbols: q9_seq
        Platform.db().update("DELETE FROM pm_sequences WHERE name LIKE 'common\\_seq%' OR name LIKE 'num\\_seq%' OR name = 'q9_seq'");
    }

    private static long current(String sequence) {
        // Throws if the sequence has no row yet, so it is called only after a number has been
        // taken.
        return Platform.db().queryForObject("SELECT current_value FROM pm_sequences WHERE name = ?", Long.class, sequence);
    }

    @Test
    void sequencedNumberInTheDefaultFormatGoesIntoTheTargetVariable() throws Exception {
        String process = CommonProcesses.start("common_faktury");
        // Two runs show that the variable follows the counter each time; a counter of 7 would give
        // 0007/ followed by the year's last two digits.
        for (int i = 0; i < 2; i++) {
            Platform.run(Kind.APPLICATION, "com.valdador.cuf.common.processdoc.application.SetSequencedNo", process,
                    "sequenceName=common_seq_app", "targetVariable=number", "commentError=false");
            assertEquals(String.format("%04d/%s", current("common_seq_app"), YEAR.substring(2)), Platform.variables(process).get("number"));
        }
    }

    /** An acceptance whose automatic activity takes a number commits or rolls back whole (numbers.xpdl). */
    @Test
    void acceptanceTakesItsNumberOrRollsBackWholeKeepingTheErrorComment() throws Exception {
        // Accepting the register activity of num_mistyped fails.
        String failing = Platform.harness().startProcess(new File("src/test/resources/xpdl/numbers.xpdl"), "num_mistyped",
                Map.of(), "admin");
        String register = Platform.openActivity(failing);
        assertThrows(RuntimeException.class, () -> Platform.harness().accept(failing, register, Map.of(), "admin"));
        // After the failed acceptance, register is still the only open activity.
        assertEquals(List.of("register"), Platform.db().queryForList("SELECT activitydefinitionid FROM activities WHERE processid = ? "
                + "AND state LIKE 'open%'", String.class, failing));
        // The failure still leaves exactly one comment on register.
        assertEquals(1, Platform.db().queryForObject("SELECT COUNT(*) FROM pm_comments WHERE activityid = ?", Long.class, register));
        List<Object> numbers = new ArrayList<Object>();
        // Two numbered runs with an untargeted one between them; each run moves on to its check
        // activity.
        for (String definition : new String[] {"num_numbered", "num_untargeted", "num_numbered"}) {
            String process = Platform.harness().startProcess(new File("src/test/resources/xpdl/numbers.xpdl"), definition,
                    Map.of(), "admin");
            Platform.harness().accept(process, Platform.openActivity(process), Map.of(), "admin");
            assertEquals("check", Platform.db().queryForObject("SELECT activitydefinitionid FROM activities WHERE id = ?", String.class,
                    Platform.openActivity(process)));
            numbers.add(Platform.variables(process).get("number"));
        }
        // The two numbered runs took consecutive values, last − 1 and last, written as three
        // digits, a dash and the year.
        long last = current("num_seq");
        // the run without a target takes no number
        assertEquals(Arrays.asList(String.format("%03d-%s", last - 1, YEAR), null, String.format("%03d-%s", last, YEAR)), numbers);
    }

    @Test
    void sequenceRouteFillsTheFormatAndAdvances() throws Exception {
        // RRRR becomes the four-digit year and NNN the counter in three digits.
        String first = Platform.http("GET", "/api/procdocs/number", "numberFormat=RRRR-NNN", "sequenceName=common_seq_route")
                .getContentAsString();
        assertEquals(String.format("%s-%03d", YEAR, current("common_seq_route")), first);
        // A second call advances the counter by one.
        assertEquals(String.format("%s-%03d", YEAR, current("common_seq_route") + 1),
                Platform.http("GET", "/api/procdocs/number", "numberFormat=RRRR-NNN", "sequenceName=common_seq_route").getContentAsString());
    }

    private static Object journal(String process) throws Exception {
        // Runs the journal-number application and reads back what it wrote into the number
        // variable.
        Platform.run(Kind.APPLICATION, "corr-journal-no", process, "receivingVariable=number", "commentError=false");
        return Platform.variables(process).get("number");
    }

    @Test
    void journalNumberMarksElectronicInvoicesAndCountsOnePerPlantAndCompany() throws Exception {
        // E, then the plant and company symbols q and 9, then the shared counter in six digits:
        // Eq9000001.
        assertEquals("Eq9000001", journal(CommonProcesses.start("common_faktury", "kod_kreskowy=elektroniczny", "zaklad_symbol=q",
                "spolka_symbol=9")));
        // The same barcode in a common_pisma process gives S, and the longer symbols qa and 9b
        // still give q9, so this number takes the next value of the same counter.
        assertEquals("Sq9000002", journal(CommonProcesses.start("common_pisma", "kod_kreskowy=elektroniczny", "zaklad_symbol=qa",
                "spolka_symbol=9b")));
        // A barcode other than elektroniczny gives S.
        assertEquals("Sq9000003", journal(CommonProcesses.start("common_faktury", "kod_kreskowy=AB12", "zaklad_symbol=q",
                "spolka_symbol=9")));
    }

    @Test
    void journalNumberKeepsAnExistingNumberAndFailsWithoutASymbol() throws Exception {
        // A process that already holds a number keeps it unchanged.
        assertEquals("S/1", journal(CommonProcesses.start("common_faktury", "number=S/1", "kod_kreskowy=AB12")));
        // An empty plant symbol makes the run fail.
        assertThrows(RuntimeException.class, () -> journal(CommonProcesses.start("common_faktury", "kod_kreskowy=AB12", "zaklad_symbol=",
                "spolka_symbol=9")));
    }
}

/*
 * Runs the overflow setter as a process step and checks the decision it writes. overflow() starts
 * a process with the net amount and the overflow as variables, maps the step's parameters onto
 * them and reads back the overflow variable: tak when the overflow is above the limit, nie
 * otherwise. The thresholds live in tables created for this class, with rows inserted out of
 * order, so the setter has to order them itself.
 */
package com.valdador.cuf.common.budget.setters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OverflowSetterTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        // invoices up to 1000 may exceed by 50, up to 5000 by 200, larger ones by 500 (rows not in order)
        Platform.db().execute("CREATE TABLE client_progi (wartosc_faktury NUMERIC(15, 2), prog_kwotowy NUMERIC(15, 2))");
        Platform.db().update("INSERT INTO client_progi VALUES (5000, 200), (20000, 500), (1000, 50)");
        Platform.db().execute("CREATE TABLE client_progi_puste (wartosc_faktury NUMERIC(15, 2), prog_kwotowy NUMERIC(15, 2))");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS client_progi");
        Platform.db().execute("DROP TABLE IF EXISTS client_progi_puste");
    }

    private static Object overflow(String table, double net, double over) throws Exception {
        return ClientProcess.run(Kind.VARIABLE_SETTER, "overflow-setter", ClientProcess.start("netto=" + net, "nadwyzka=" + over),
                "netAmount=netto", "overflowAmount=nadwyzka", "dbName=main", "tableName=" + table, "overflow=overflow").get("overflow");
    }

    @Test
    void overflowAboveTheLimitOfTheInvoiceThresholdIsMarked() throws Exception {
        // Net 3000 picks the 5000 threshold, whose limit is 200, and 250 exceeds it.
        assertEquals("tak", overflow("client_progi", 3000, 250));
    }

    @Test
    void thresholdIsTheFirstNotBelowTheNetAmountOrTheLastOne() throws Exception {
        // Net 3000 again gives limit 200, and an overflow equal to the limit is not marked.
        assertEquals("nie", overflow("client_progi", 3000, 200), "the limit itself is allowed");
        assertEquals("tak", overflow("client_progi", 1000, 60), "1000 falls in the first threshold");
        // 90000 is above every threshold, so the largest one, 20000 with limit 500, applies, and
        // 500 is not over it.
        assertEquals("nie", overflow("client_progi", 90000, 500), "beyond the last threshold");
    }

    @Test
    void tableWithoutThresholdsIsAnError() throws Exception {
        // An empty threshold table leaves no limit to pick, so the setter throws instead of
        // deciding.
        assertThrows(IllegalArgumentException.class, () -> overflow("client_progi_puste", 3000, 250));
    }
}

/*
 * Tests the warehouse-invoice-acceptance application, which reads a warehouse's limits through a
 * named query in pm_cust_dbquery and sets the process variable akceptacja. client_limits returns a
 * row for M1 or M2: 2.5 percent and 100.0 each, with accepters jan;ola for M1 and none for M2.
 * client_broken selects from a table the tests never create, so it fails. accepted starts a
 * process with the given variables, runs the application with parameters naming those variables,
 * and returns akceptacja.
 */
package com.valdador.client.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WarehouseInvoiceAccepterTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        // the limits of each warehouse: discrepancy % of the amount, discrepancy amount, who else may accept
        Platform.db().update("INSERT INTO pm_cust_dbquery (queryname, query) VALUES ('client_limits', 'SELECT * FROM (VALUES"
                + " (''M1'', 2.5, 100.0, ''jan;ola''), (''M2'', 2.5, 100.0, NULL)) AS t (magazyn, limit_procentowy, limit_kwotowy,"
                + " dodatkowa_akceptacja) WHERE magazyn = ?'), ('client_broken', 'SELECT limit_procentowy FROM client_none WHERE ? IS NULL')");
    }

    @AfterAll
    static void clean() {
        // Removes both queries, since each name starts with client_.
        Platform.db().update("DELETE FROM pm_cust_dbquery WHERE queryname LIKE 'client_%'");
    }

    /** akceptacja after the application on a process with these variables. */
    private static Object accepted(String... variables) throws Exception {
        // queryTable is left empty and queryName selects the stored query.
        return ClientProcess.run(Kind.APPLICATION, "warehouse-invoice-acceptance", ClientProcess.start(variables), "database=main",
                "queryTable=", "queryName=client_limits", "queryParams=magazyn", "amount=kwota", "discrepancyAmount=niezgodnosc",
                "accepters=akceptujacy", "commentError=false").get("akceptacja");
    }

    @Test
    void discrepancyWithinTheLimitsOfTheWarehouseAcceptsTheInvoice() throws Exception {
        // 50 is 2.5% of 2000 and under 100, so it is within both limits, and the result is true
        // although it started false.
        assertEquals(true, accepted("magazyn=M1", "kwota=2000", "niezgodnosc=50", "akceptujacy=ewa;adam", "akceptacja=false"));
    }

    @Test
    void discrepancyOverALimitNeedsOneOfTheAdditionalAccepters() throws Exception {
        // 30 of 1000 is 3%, over 2.5%; ola is one of M1's accepters jan;ola, so the invoice is
        // accepted.
        assertEquals(true, accepted("magazyn=M1", "kwota=1000", "niezgodnosc=30", "akceptujacy=ewa;ola"), "3% of the amount");
        // 150 is 1.5% of 10000 but over the 100 limit, and neither ewa nor adam is among M1's
        // accepters.
        assertEquals(false, accepted("magazyn=M1", "kwota=10000", "niezgodnosc=150", "akceptujacy=ewa;adam", "akceptacja=true"),
                "150 over the amount limit, nobody of the list accepted");
        // M2 has no additional accepters, so an overrun cannot be accepted.
        assertEquals(false, accepted("magazyn=M2", "kwota=1000", "niezgodnosc=30", "akceptujacy=ewa;ola", "akceptacja=true"),
                "no additional accepters for the warehouse");
    }

    @Test
    void warehouseWithoutLimitsLeavesTheAcceptanceAsItWas() throws Exception {
        // M9 returns no row, so even a discrepancy of 999 leaves the starting true unchanged.
        assertEquals(true, accepted("magazyn=M9", "kwota=1000", "niezgodnosc=999", "akceptujacy=ola", "akceptacja=true"));
    }

    @Test
    void failingQueryStopsTheActivityOnlyWhenErrorsAreToBeCommented() throws Exception {
        String quiet = ClientProcess.start("magazyn=M1", "akceptacja=true");
        // With commentError=false the failing query is swallowed and akceptacja keeps its starting
        // true.
        assertEquals(true, ClientProcess.run(Kind.APPLICATION, "warehouse-invoice-acceptance", quiet, "database=main", "queryTable=",
                "queryName=client_broken", "queryParams=magazyn", "amount=kwota", "discrepancyAmount=niezgodnosc", "accepters=akceptujacy",
                "commentError=false").get("akceptacja"));
        // With commentError=true the same failure is thrown out of the run.
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, "warehouse-invoice-acceptance",
                ClientProcess.start("magazyn=M1"), "database=main", "queryTable=", "queryName=client_broken", "queryParams=magazyn",
                "amount=kwota", "discrepancyAmount=niezgodnosc", "accepters=akceptujacy", "commentError=true"));
    }
}

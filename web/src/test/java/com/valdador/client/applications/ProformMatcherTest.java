/*
 * Tests the proform-matcher application, which sets the process variable proform from
 * pm_cust_proformy rows of a contractor's ERP number. data inserts contractor client_k1 with one
 * row marked 'TAK' among its rows, and client_k2 with only 'nie' rows; clean deletes all rows
 * whose number starts with client_. proform runs the application on a process and returns proform
 * after the run. The tests expect true only for the answer "zaliczka", the settlement invoice type
 * and a contractor with a 'TAK' row. Otherwise they expect false, even when the process started
 * with proform=true.
 */
package com.valdador.client.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProformMatcherTest {

    private static final String SETTLEMENT = "Faktura rozliczeniowa do faktury proformy";

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        // The active marker is written in upper case and the inactive ones in lower case, so the
        // matcher is checked against mixed case.
        Platform.db().update("INSERT INTO pm_cust_proformy (nr_erp, aktywna) VALUES ('client_k1', 'nie'), ('client_k1', 'TAK'),"
                + " ('client_k2', 'nie'), ('client_k2', 'nie')");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_proformy WHERE nr_erp LIKE 'client_%'");
    }

    private static Object proform(String process, String connection, String contractor, String documentType) throws Exception {
        return ClientProcess.run(Kind.APPLICATION, "proform-matcher", process, "database=main", "paidProformConnection=" + connection,
                "contractorERPNo=" + contractor, "proform=proform", "commentError=false", "documentType=" + documentType).get("proform");
    }

    @Test
    void settlementInvoiceOfAContractorWithAnActiveProformaIsMarked() throws Exception {
        // A process started without proform and matching on every condition.
        assertEquals(true, proform(ClientProcess.start(), "zaliczka", "client_k1", SETTLEMENT));
    }

    @Test
    void otherAnswersDocumentTypesAndContractorsWithoutActiveProformaAreNotMarked() throws Exception {
        // Each negative case starts with proform=true, so a false result shows the application
        // wrote the variable.
        assertEquals(false, proform(ClientProcess.start("proform=true"), "tak", "client_k1", SETTLEMENT), "the connection was answered");
        assertEquals(false, proform(ClientProcess.start("proform=true"), "Nie", "client_k1", SETTLEMENT), "the connection was answered");
        assertEquals(false, proform(ClientProcess.start("proform=true"), "zaliczka", "client_k1", "Faktura VAT"));
        assertEquals(false, proform(ClientProcess.start("proform=true"), "zaliczka", "client_k2", SETTLEMENT), "only inactive proformas");
        assertEquals(false, proform(ClientProcess.start("proform=true"), "zaliczka", "client_none", SETTLEMENT), "no proforma");
    }

    @Test
    void failedLookupStopsTheActivityOnlyWhenErrorsAreToBeCommented() throws Exception {
        String quiet = ClientProcess.start("proform=true");
        // The database name client_nodb makes the lookup fail; with commentError=false no
        // exception is thrown and proform keeps its starting value.
        assertEquals(true, ClientProcess.run(Kind.APPLICATION, "proform-matcher", quiet, "database=client_nodb",
                "paidProformConnection=zaliczka", "contractorERPNo=client_k1", "proform=proform", "commentError=false",
                "documentType=" + SETTLEMENT).get("proform"), "the error was swallowed, the variable left as it was");

        // The same failure with commentError=true is thrown out of the run, and the test requires
        // its message to name the database.
        RuntimeException error = assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, "proform-matcher",
                ClientProcess.start(), "database=client_nodb", "paidProformConnection=zaliczka", "contractorERPNo=client_k1", "proform=proform",
                "commentError=true", "documentType=" + SETTLEMENT));
        assertTrue(error.getMessage().contains("client_nodb"), error.getMessage());
    }
}

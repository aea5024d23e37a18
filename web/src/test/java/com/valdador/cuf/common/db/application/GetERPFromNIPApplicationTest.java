/*
 * Tests the erp-from-nip application against two supplier rows seeded in pm_cust_dostawcy: each
 * test starts a process, runs the application with a database name, a NIP and output mappings,
 * then reads back the process variables. The run helper builds the parameters in a fixed order:
 * database, NIP, the five standard output mappings, then any extra mappings. Seed rows and the
 * cleanup share the 'common' tax_reference prefix, so the LIKE delete removes only this test's
 * rows.
 */
package com.valdador.cuf.common.db.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetERPFromNIPApplicationTest {

    /**
     * Each entry maps an output of the application to the process variable of the same name.
     * credit_terms_code is not among them, so a test adds it through the extra arguments of run.
     */
    private static final String OUTPUTS[] = {"erp=erp", "sys_taxable_code=sys_taxable_code", "address=address",
            "payee_number=payee_number", "vendor_name=vendor_name"};

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        // Clearing first removes rows left by an interrupted earlier run, so the inserts start
        // with no 'common' rows.
        clean();
        Platform.db().update("INSERT INTO pm_cust_dostawcy (tax_reference, vendor_number, sys_taxable_code, address, payee_number,"
                + " vendor_name, credit_terms_code) VALUES ('common111222', 'V-1', 'T1', 'Polna 1', 'P-1', 'common Ala', '30D'),"
                + " ('common333444', 'V-2', 'T2', 'Leśna 2', 'P-2', 'common Ola', '14D')");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_dostawcy WHERE tax_reference LIKE 'common%'");
    }

    private static Map<String, Object> run(String process, String nip, String... more) throws Exception {
        // The size is the two fixed parameters plus the outputs plus the extras. With no extras
        // that is 2 + 5 = 7 entries.
        String[] parameters = new String[OUTPUTS.length + 2 + more.length];
        parameters[0] = "dbName=main";
        parameters[1] = "nip=" + nip;
        System.arraycopy(OUTPUTS, 0, parameters, 2, OUTPUTS.length);
        System.arraycopy(more, 0, parameters, 2 + OUTPUTS.length, more.length);
        Platform.run(Kind.APPLICATION, "erp-from-nip", process, parameters);
        return Platform.variables(process);
    }

    @Test
    void supplierFoundByTheNipWithoutDashesFillsTheVariables() throws Exception {
        // The NIP 'common-333-444' is given with dashes but still matches the stored
        // 'common333444', which the assertions confirm by reading back the second row.
        Map<String, Object> variables = run(CommonProcesses.start("common_faktury"), "common-333-444", "credit_terms_code=credit_terms_code");
        assertEquals("V-2", variables.get("erp"));
        assertEquals("T2", variables.get("sys_taxable_code"));
        assertEquals("Leśna 2", variables.get("address"));
        assertEquals("P-2", variables.get("payee_number"));
        assertEquals("common Ola", variables.get("vendor_name"));
        assertEquals("14D", variables.get("credit_terms_code"));
    }

    @Test
    void creditTermsAreWrittenOnlyWhenMapped() throws Exception {
        // The process starts with credit_terms_code=kept and no mapping for it is passed, so the
        // row's '30D' must not replace it.
        Map<String, Object> variables = run(CommonProcesses.start("common_faktury", "credit_terms_code=kept"), "common111222");
        assertEquals("V-1", variables.get("erp"));
        assertEquals("kept", variables.get("credit_terms_code"));
    }

    @Test
    void unknownOrEmptyNipIsCommentedOnTheActivityAndChangesNothing() throws Exception {
        String process = CommonProcesses.start("common_faktury", "erp=old");
        String activity = Platform.openActivity(process);
        // Both lookups leave erp at its starting value: the first has no matching row and the
        // second has an empty NIP. Each adds one comment to the open activity, which gives two
        // identical comments in id order.
        assertEquals("old", run(process, "common-999").get("erp"));
        assertEquals("old", run(process, "").get("erp"));
        assertEquals(List.of("System Workflow nie odnalazł wpisu dla nr NIP", "System Workflow nie odnalazł wpisu dla nr NIP"),
                Platform.db().queryForList("SELECT comment FROM pm_comments WHERE activityid = ? ORDER BY id", String.class, activity));
    }
}

/*
 * Runs the acceptance application. It executes a named query from pm_cust_dbquery with the
 * customer variable as parameter and compares the amount with the row's limit column. Over the
 * limit, it checks the process's accepters against the row's dodatkowa_akceptacja list. The result
 * goes to the akceptacja variable, which every process here starts as false so an unchanged value
 * can be seen. commentError decides whether a failing query stops the step.
 */
package com.valdador.cuf.common.db.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetAcceptanceDataFromPredefinedQueryTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE common_acc_limits (customer VARCHAR(20), lim NUMERIC(10, 2), extra VARCHAR(100))");
        Platform.db().update("INSERT INTO common_acc_limits VALUES ('small', 100, 'ewa;jan'), ('big', 5000, NULL)");
        // The second query returns the limit as double precision instead of numeric, so both
        // column types are exercised.
        Platform.db().update("INSERT INTO pm_cust_dbquery (queryname, query) VALUES"
                + " ('common_acc', 'SELECT lim AS \"limit\", extra AS dodatkowa_akceptacja FROM common_acc_limits WHERE customer = ?'),"
                + " ('common_acc_double', 'SELECT CAST(lim AS DOUBLE PRECISION) AS \"limit\", extra AS dodatkowa_akceptacja"
                + " FROM common_acc_limits WHERE customer = ?')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS common_acc_limits");
        Platform.db().update("DELETE FROM pm_cust_dbquery WHERE queryname LIKE 'common\\_acc%'");
    }

    private static Object accepted(String process, String query, boolean commentError) throws Exception {
        Platform.run(Kind.APPLICATION, "acceptancedata-from-query", process, "database=main", "queryTable=", "queryName=" + query,
                "queryParams=customer", "amount=amount", "accepters=accepters", "commentError=" + commentError);
        return Platform.variables(process).get("akceptacja");
    }

    @Test
    void amountWithinTheLimitOfTheStoredQueryAccepts() throws Exception {
        // An amount equal to the limit is accepted.
        assertEquals(true, accepted(CommonProcesses.start("common_faktury", "customer=big", "amount=5000", "akceptacja=false"), "common_acc",
                false));
        // 4999.5 is below the double limit of 5000.
        assertEquals(true, accepted(CommonProcesses.start("common_faktury", "customer=big", "amount=4999.5", "akceptacja=false"),
                "common_acc_double", false));
    }

    @Test
    void overTheLimitOnlyAnAdditionalAccepterAmongThePreviousOnesAccepts() throws Exception {
        // 150 exceeds the limit of 100, but one of the given accepters is in the row's
        // semicolon-separated list.
        assertEquals(true, accepted(CommonProcesses.start("common_faktury", "customer=small", "amount=150", "accepters=adam;jan",
                "akceptacja=false"), "common_acc", false));
        // With a space after the semicolon, that entry no longer equals a listed name, so entries
        // are compared without trimming.
        assertEquals(false, accepted(CommonProcesses.start("common_faktury", "customer=small", "amount=150", "accepters=adam; jan",
                "akceptacja=false"), "common_acc", false));
        // The big customer has no additional list, so an amount over its limit is refused.
        assertEquals(false, accepted(CommonProcesses.start("common_faktury", "customer=big", "amount=6000", "accepters=jan",
                "akceptacja=false"), "common_acc", false));
    }

    @Test
    void noRowChangesNothingAndAFailureIsRethrownOnlyWhenCommented() throws Exception {
        String process = CommonProcesses.start("common_faktury", "customer=none", "amount=1", "akceptacja=false");
        // There is no row for customer none, so akceptacja keeps its start value. A missing query
        // does the same while commentError is false.
        assertEquals(false, accepted(process, "common_acc", false));
        assertEquals(false, accepted(process, "common_acc_missing", false));
        // With commentError true the failure is rethrown, and its message names the query.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> accepted(process, "common_acc_missing", true));
        assertTrue(failure.getMessage().contains("common_acc_missing"), failure.getMessage());
    }
}

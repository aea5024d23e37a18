/*
 * Tests the processdata-from-query-setter variable setter, which runs a query stored in
 * pm_dbqueries and writes its columns into process variables. One stored query upper-cases its
 * parameter, and the second test names a query that is never stored.
 */
package com.valdador.cuf.common.db.setter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetDataFromPredefinedQuerySetterTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('db_gdq_upper', 'SELECT upper(?) AS customer')");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_gdq%'");
    }

    @Test
    void setterFillsTheVariablesFromTheStoredQuery() throws Exception {
        String process = Platform.startProcess();
        // The plain parameter ala is bound to upper(?), so the customer column becomes ALA.
        Platform.run(Kind.VARIABLE_SETTER, "processdata-from-query-setter", process, "database=main", "queryName=db_gdq_upper",
                "queryParams=ala", "targetVariables=customer");
        assertEquals("ALA", Platform.variables(process).get("customer"));
    }

    @Test
    void failureIsReported() throws Exception {
        String process = Platform.startProcess("customer=Ola");
        // db_gdq_none is never inserted, so the setter throws and the earlier customer value Ola
        // is left unchanged.
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.VARIABLE_SETTER, "processdata-from-query-setter", process,
                "database=main", "queryName=db_gdq_none", "targetVariables=customer"));
        assertEquals("Ola", Platform.variables(process).get("customer"));
    }
}

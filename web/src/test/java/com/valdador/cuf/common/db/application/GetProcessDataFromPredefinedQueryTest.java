/*
 * Tests the processdata-from-query application, which runs a query stored by name in pm_dbqueries
 * and copies its result columns into process variables. The setup creates a small db_pdq table
 * with several rows for id 2 and registers four queries over it. Each test starts a process, calls
 * run and checks the variables it returns. A parameter is given in one of three forms: a value
 * followed by a type, @variable to read a process variable, or quoted text to keep spaces. The
 * tests cover single-row results, the multiVals choice when several rows meet a single-value
 * variable, and array variables that collect all rows.
 */
package com.valdador.cuf.common.db.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetProcessDataFromPredefinedQueryTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE db_pdq (id INT, name VARCHAR(20), amount NUMERIC(10, 2))");
        // Id 2 has three rows, with amounts 3, 4 and 5 and names Ola, Ela and Ola, which gives the
        // multi-row cases. 'Ala Kot' holds a space for the quoted-parameter case.
        Platform.db().update("INSERT INTO db_pdq VALUES (1, 'Ala', 2.5), (2, 'Ola', 3), (2, 'Ela', 4), (2, 'Ola', 5), (3, 'Ala Kot', 1)");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES"
                + " ('db_pdq_by_id', 'SELECT name AS customer, amount FROM db_pdq WHERE id = ? ORDER BY amount'),"
                + " ('db_pdq_by_name', 'SELECT id AS quantity FROM db_pdq WHERE name = ?'),"
                + " ('db_pdq_names', 'SELECT name AS items FROM db_pdq WHERE id = ? ORDER BY amount'),"
                + " ('db_pdq_customers', 'SELECT name AS customer FROM db_pdq WHERE id = ? ORDER BY amount')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_pdq");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_pdq%'");
    }

    private static Map<String, Object> run(String process, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        // Every call uses the main database and commentError=false, and the caller's parameters
        // follow these two.
        all[0] = "database=main";
        all[1] = "commentError=false";
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        Platform.run(Kind.APPLICATION, "processdata-from-query", process, all);
        return Platform.variables(process);
    }

    @Test
    void applicationFillsTheVariablesFromTheColumnsOfTheStoredQuery() throws Exception {
        Map<String, Object> variables = run(Platform.startProcess(), "queryName=db_pdq_by_id", "queryParams=1 integer",
                "targetVariables=customer;amount");
        assertEquals("Ala", variables.get("customer"));
        // The NUMERIC amount is expected back as the Double 2.5.
        assertEquals(2.5, variables.get("amount"));
    }

    @Test
    void parametersNameVariablesWithAtOrQuoteTextWithSpaces() throws Exception {
        String process = Platform.startProcess("customer=Ela");
        // @customer reads the process variable Ela, whose row has id 2. The id comes back as a
        // Long, hence 2L.
        assertEquals(2L, run(process, "queryName=db_pdq_by_name", "queryParams=@customer", "targetVariables=quantity").get("quantity"));
        // Quoting 'Ala Kot' keeps the space inside one string parameter, which matches the row
        // with id 3.
        assertEquals(3L, run(process, "queryName=db_pdq_by_name", "queryParams='Ala Kot' string", "targetVariables=quantity")
                .get("quantity"));
    }

    @Test
    void severalRowsForOneValueVariableFollowTheHandlingMethod() throws Exception {
        String process = Platform.startProcess();
        // With multiVals=unique, the three rows ordered by amount (Ola, Ela, Ola) collapse to
        // Ola;Ela, in first-seen order and joined by a semicolon.
        assertEquals("Ola;Ela", run(process, "queryName=db_pdq_customers", "queryParams=2 integer", "targetVariables=customer",
                "multiVals=unique").get("customer"));
        // multiVals=first takes the row with the lowest amount, Ola with 3, for both variables.
        Map<String, Object> first = run(process, "queryName=db_pdq_by_id", "queryParams=2 integer", "targetVariables=customer;amount",
                "multiVals=first");
        assertEquals("Ola", first.get("customer"));
        assertEquals(3.0, first.get("amount"));
        // Without multiVals, several rows for a single-value variable make the run throw.
        assertThrows(RuntimeException.class, () -> run(process, "queryName=db_pdq_customers", "queryParams=2 integer",
                "targetVariables=customer"));
    }

    @Test
    void arrayVariableTakesAllRowsAndKeepsItsItemsWithoutOverwrite() throws Exception {
        String process = Platform.startProcess("items=x");
        // With overwrite=false the existing item x stays and the three names are appended after
        // it, with the duplicate Ola kept.
        assertArrayEquals(new Object[] {"x", "Ola", "Ela", "Ola"}, (Object[]) run(process, "queryName=db_pdq_names",
                "queryParams=2 integer", "targetVariables=items", "overwrite=false").get("items"));
        // When overwrite is left unset, the array is replaced by the single row for id 1.
        assertArrayEquals(new Object[] {"Ala"}, (Object[]) run(process, "queryName=db_pdq_names", "queryParams=1 integer",
                "targetVariables=items").get("items"));
    }
}

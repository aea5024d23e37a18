/*
 * Tests the variable-from-db setter, which runs an SQL query given in its parameters, binds
 * process variables to it and writes one result column into an array variable of the requested
 * type. The set helper fixes the database, the table and the two parameter variables spolka_symbol
 * and customer, then returns the variable it filled. Seed rows carry the common_vs name prefix,
 * which the cleanup matches with an escaped underscore.
 */
package com.valdador.cuf.common.db.setters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VariableFromDBSetterTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        // Two rows share the symbol Ф, so a query by that symbol yields two values. id_erp holds
        // date text so that it can be cast to DATE.
        Platform.db().update("INSERT INTO pm_cust_spolki (symbol, nazwa, id_erp) VALUES ('Ф', 'common_vs Beta', '2024-05-03'),"
                + " ('Ф', 'common_vs Alfa', '2024-05-01'), ('Ц', 'common_vs Gamma', '2024-05-02')");
    }

    @AfterAll
    static void clean() {
        // The backslash escapes the underscore, which LIKE would otherwise treat as any single
        // character.
        Platform.db().update("DELETE FROM pm_cust_spolki WHERE nazwa LIKE 'common\\_vs%'");
    }

    private static Object set(String process, String query, String column, String columnType, String variable) throws Exception {
        // queryParams names process variables, which are bound to the two question marks in order.
        Platform.run(Kind.VARIABLE_SETTER, "variable-from-db", process, "dbName=main", "tableName=pm_cust_spolki", "query=" + query,
                "queryParams=spolka_symbol;customer", "column=" + column, "columnType=" + columnType, "variable=" + variable);
        return Platform.variables(process).get(variable);
    }

    @Test
    void columnOfTheQueryBecomesTheArrayVariable() throws Exception {
        String process = CommonProcesses.start("common_faktury", "spolka_symbol=Ф", "customer=common_vs%");
        // customer holds the pattern common_vs%, so the symbol Ф selects Alfa and Beta, sorted by
        // name.
        assertArrayEquals(new String[] {"common_vs Alfa", "common_vs Beta"}, (Object[]) set(process,
                "SELECT nazwa FROM pm_cust_spolki WHERE symbol = ? AND nazwa LIKE ? ORDER BY nazwa", "nazwa", "string", "codes"));
    }

    @Test
    void dateColumnGivesDatesAndAnUnknownTypeFails() throws Exception {
        String process = CommonProcesses.start("common_faktury", "spolka_symbol=Ф", "customer=common_vs%");
        String query = "SELECT CAST(id_erp AS DATE) AS issued FROM pm_cust_spolki WHERE symbol = ? AND nazwa LIKE ? ORDER BY id_erp";
        // columnType=date turns each DATE value into a Joda LocalDate, ordered by id_erp: May 1,
        // then May 3.
        assertArrayEquals(new LocalDate[] {new LocalDate(2024, 5, 1), new LocalDate(2024, 5, 3)},
                (Object[]) set(process, query, "issued", "date", "days"));
        Throwable failure = assertThrows(RuntimeException.class, () -> set(process, query, "issued", "text", "days"));
        // The expected message is on the innermost cause, so the loop walks down the cause chain
        // before comparing.
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        assertEquals("Wrong types parameters", failure.getMessage());
    }
}

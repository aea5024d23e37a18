/*
 * Tests the dual package's SaveProcessDataInCustomTables, run both as an application and as a
 * variable setter. Like the application-package test, it recreates its own table before each test
 * and reads the table back with amount as a float. Here, though, a schema may be given and
 * constants may name their own columns through constantsColumnsIds. A failing write throws even
 * with commentError=false.
 */
package com.valdador.cuf.common.db.dual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaveProcessDataInCustomTablesTest {

    private static final String DUAL = SaveProcessDataInCustomTables.class.getName();

    @BeforeEach
    void table() throws Exception {
        Platform.harness();
        Platform.db().execute("DROP TABLE IF EXISTS db_save_dual");
        Platform.db().execute("CREATE TABLE db_save_dual (name VARCHAR(20), amount NUMERIC(10, 2), kind VARCHAR(10))");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_save_dual");
    }

    private static List<Map<String, Object>> rows() {
        // Each test leaves one row, so ordering by name alone gives a stable list.
        return Platform.db().queryForList("SELECT name, amount::float AS amount, kind FROM db_save_dual ORDER BY name");
    }

    @Test
    void applicationUpsertsIntoTheSchemaTableWithSeparateConstantColumns() throws Exception {
        for (String amount : new String[] {"2.5", "4"}) {
            // dbSchema=public qualifies the table, and constantsColumnsIds puts K in kind, apart
            // from the two form columns. The second run, with amount 4, updates the Ala row
            // through the key column name.
            Platform.run(Kind.APPLICATION, DUAL, Platform.startProcess("customer=Ala", "amount=" + amount), "database=main",
                    "dbSchema=public", "formTable=db_save_dual", "formVariables=customer;amount", "formColIds=name;amount",
                    "constants=K", "constantsTypes=string", "constantsColumnsIds=kind", "keyCols=name", "commentError=false");
        }
        assertEquals(List.of(Map.of("name", "Ala", "amount", 4.0, "kind", "K")), rows());
    }

    @Test
    void setterSavesTheFormVariablesWithTheTrailingColumnIdsForConstants() throws Exception {
        // Without constantsColumnsIds, the third id in formColIds, kind, takes the constant. The
        // integer 7 is then read back from the VARCHAR column as '7'.
        Platform.run(Kind.VARIABLE_SETTER, DUAL, Platform.startProcess("customer=Ola", "amount=3"), "database=main",
                "formTable=db_save_dual", "formVariables=customer;amount", "formColIds=name;amount;kind", "constants=7",
                "constantsTypes=integer", "commentError=false");
        assertEquals(List.of(Map.of("name", "Ola", "amount", 3.0, "kind", "7")), rows());
    }

    @Test
    void failureIsPassedOnEvenWithoutCommentError() throws Exception {
        // Unlike in the application-package version, the missing table makes the run throw even
        // though commentError is false.
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, DUAL, Platform.startProcess("customer=Ala"),
                "database=main", "formTable=db_save_none", "formVariables=customer", "formColIds=name", "commentError=false"));
    }
}

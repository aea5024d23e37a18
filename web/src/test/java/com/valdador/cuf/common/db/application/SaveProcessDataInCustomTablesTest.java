/*
 * Tests SaveProcessDataInCustomTables from the application package, which writes process variables
 * and constant values into a named table. A fresh db_save_app table is created before each test,
 * and rows reads it back with amount cast to float so that comparisons can use plain doubles. The
 * tests cover an upsert by key column, array variables spread over several rows, and whether a
 * failed write fails the run, which depends on commentError.
 */
package com.valdador.cuf.common.db.application;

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

    private static final String APP = SaveProcessDataInCustomTables.class.getName();

    @BeforeEach
    void table() throws Exception {
        Platform.harness();
        // Dropping and recreating the table for each test gives every test an empty table,
        // whatever the order in which the tests run.
        Platform.db().execute("DROP TABLE IF EXISTS db_save_app");
        Platform.db().execute("CREATE TABLE db_save_app (name VARCHAR(20), amount NUMERIC(10, 2), kind VARCHAR(10))");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_save_app");
    }

    private static List<Map<String, Object>> rows() {
        // amount::float turns the NUMERIC value into a double, so a Map.of holding 4.0 compares
        // equal.
        return Platform.db().queryForList("SELECT name, amount::float AS amount, kind FROM db_save_app ORDER BY name, amount");
    }

    @Test
    void applicationUpsertsTheVariablesWithTheConstantsByTheKeyColumns() throws Exception {
        // The second run carries the same name, so the key column name turns it into an update and
        // one row remains, with amount 4.
        for (String amount : new String[] {"2.5", "4"}) {
            // The constant K comes after the two variables, so formColIds lists name and amount
            // and then kind for it.
            Platform.run(Kind.APPLICATION, APP, Platform.startProcess("customer=Ala", "amount=" + amount), "database=main",
                    "formTable=db_save_app", "formVariables=customer;amount", "constants=K", "constantsTypes=string",
                    "formColIds=name;amount;kind", "keyCols=name", "commentError=false");
        }
        assertEquals(List.of(Map.of("name", "Ala", "amount", 4.0, "kind", "K")), rows());
    }

    @Test
    void arrayVariablesGiveOneRowAnItemNextToTheSingleValues() throws Exception {
        // items and prices hold two values each and customer holds one, so two rows are written,
        // with the single value K repeated beside each pair of items.
        Platform.run(Kind.APPLICATION, APP, Platform.startProcess("items=a;b", "prices=1;2", "customer=K"), "database=main",
                "formTable=db_save_app", "formVariables=items;prices;customer", "formColIds=name;amount;kind", "commentError=false");
        assertEquals(List.of(Map.of("name", "a", "amount", 1.0, "kind", "K"), Map.of("name", "b", "amount", 2.0, "kind", "K")), rows());
    }

    @Test
    void failureFailsTheActivityOnlyWhenCommentErrorIsSet() throws Exception {
        String process = Platform.startProcess("customer=Ala");
        // Writing to a missing table with commentError=false returns normally, while the same call
        // with commentError=true throws.
        Platform.run(Kind.APPLICATION, APP, process, "database=main", "formTable=db_save_none", "formVariables=customer",
                "formColIds=name", "commentError=false");
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, APP, process, "database=main",
                "formTable=db_save_none", "formVariables=customer", "formColIds=name", "commentError=true"));
    }
}

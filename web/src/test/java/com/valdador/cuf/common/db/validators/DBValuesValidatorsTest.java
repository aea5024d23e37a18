/*
 * Seeds three company rows, two under the symbol Ш and one under Ы, plus one stored query. Each
 * validator is then run through a small helper that starts a process with the needed variables.
 * exist-in-db takes its SQL and the process variables that feed it directly.
 * db-values-in-column-validator instead names a stored query and compares each value of a
 * semicolon-separated variable with one result column. In both, confirmation=true turns the alert
 * into a confirmation question instead of an error.
 */
package com.valdador.cuf.common.db.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two validators that check form values against the database: exist-in-db and db-values-in-column-validator. */
class DBValuesValidatorsTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().update("INSERT INTO pm_cust_spolki (symbol, nazwa, id_erp) VALUES ('Ш', 'common_dv A1', 'E1'), ('Ш', 'common_dv B2', 'E2'),"
                + " ('Ы', 'common_dv C3', 'E3')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES"
                + " ('common_dv_codes', 'SELECT nazwa AS code, id_erp FROM pm_cust_spolki WHERE symbol = ? AND nazwa LIKE ''common_dv%''')");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_spolki WHERE nazwa LIKE 'common\\_dv%'");
        // The escaped underscores make both deletes match the common_dv prefix literally.
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'common\\_dv%'");
    }

    private static ValidationErrors exists(String symbol, String otherThanErp, boolean confirmation) throws Exception {
        // The query looks for a row with the given symbol whose id_erp differs from the customer
        // value.
        return Platform.run(Kind.VALIDATOR, "exist-in-db", CommonProcesses.start("common_faktury", "spolka_symbol=" + symbol,
                "customer=" + otherThanErp),
                "dbName=main", "tableName=pm_cust_spolki", "query=SELECT nazwa FROM pm_cust_spolki WHERE symbol = ? AND id_erp <> ?",
                "queryParams=spolka_symbol;customer", "columns=nazwa", "columnsTypes=string", "confirmation=" + confirmation,
                "alert=No such company").getErrors();
    }

    private static ValidationErrors inColumn(String codes, boolean confirmation) throws Exception {
        // The symbol Ш is passed as a string literal, so the stored query returns only the codes
        // common_dv A1 and common_dv B2.
        return Platform.run(Kind.VALIDATOR, "db-values-in-column-validator", CommonProcesses.start("common_faktury", "codes=" + codes),
                "dbName=main", "queryId=common_dv_codes", "queryParams=Ш string", "column=codes", "resultName=code",
                "confirmation=" + confirmation, "alert=Unknown code").getErrors();
    }

    @Test
    void existInDbPassesWhenTheQueryFindsARowElseAlertsOrAsks() throws Exception {
        // For Ш, excluding E2 still leaves the A1 row, so there is no error. For Ы, excluding E3
        // leaves nothing, so the alert becomes an error, or a confirmation when confirmation is
        // set.
        assertTrue(exists("Ш", "E2", false).isEmpty());
        assertEquals(List.of("No such company"), exists("Ы", "E3", false).getErrors());
        ValidationErrors asked = exists("Ы", "E3", true);
        assertTrue(asked.getErrors().isEmpty());
        assertEquals("No such company", asked.getConfirmations().get(0).getMessage());
    }

    @Test
    void everyValueOfTheColumnMustBeAmongTheStoredQueryResults() throws Exception {
        // Repeated values pass as long as each one is found, and their order does not matter.
        assertTrue(inColumn("common_dv B2;common_dv A1;common_dv B2", false).isEmpty());
        // C3 belongs to the other symbol and x is absent, yet the whole column yields a single
        // alert.
        assertEquals(List.of("Unknown code"), inColumn("common_dv A1;common_dv C3;x", false).getErrors());
        // Lower-case a1 does not match A1, so the value fails and, with confirmation set, produces
        // a confirmation instead.
        assertEquals("Unknown code", inColumn("common_dv a1", true).getConfirmations().get(0).getMessage());
    }
}

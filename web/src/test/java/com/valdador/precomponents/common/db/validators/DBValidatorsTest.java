/*
 * Drives both database-data validator classes and the exist-in-db validator through Platform.run,
 * asserting on the ValidationErrors each run returns. Setup relies on a scratch table pre_dbv and
 * a stored query row in pm_dbqueries. It cleans first, then creates and fills the table, then
 * registers the query; clean runs again after all tests. The parameterized tests run every case
 * once per data-validator class name, so both implementations must give the same results on found,
 * not found, missing-query and bad-type input.
 */
package com.valdador.precomponents.common.db.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.Confirmation;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The "pre-db-data-validator" of precomponents and of 013's cuf (each through its own
 * DBSynchronizingService, run by class name) and the precomponents "exist-in-db".
 */
class DBValidatorsTest {

    /**
     * Validators are passed to Platform.run by fully qualified class name.
     */
    private static final String PRE_DATA = "com.valdador.precomponents.common.db.validators.DBDataValidator";
    private static final String CUF_DATA = "com.valdador.cuf.common.db.validators.DBDataValidator";
    private static final String PRE_EXIST = "com.valdador.precomponents.common.db.validators.ExistInDBValidator";

    @BeforeAll
    static void data() throws Exception {
        // Starts the test platform before any database access below.
        Platform.harness();
        // Removes what an interrupted earlier run left behind, so the CREATE TABLE and the query
        // INSERT below do not clash with old rows.
        clean();
        Platform.db().execute("CREATE TABLE pre_dbv (code VARCHAR(10), name VARCHAR(20), qty INT)");
        // Two rows on either side of the threshold used below: A1 has qty 5 and B2 has qty 1, so a
        // minimum of 3 finds A1 and nothing for B2.
        Platform.db().update("INSERT INTO pre_dbv VALUES ('A1', 'Ala', 5), ('B2', 'Ola', 1)");
        // Stored query the data validators look up by name; its placeholders take the code first
        // and the minimum quantity second.
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES"
                + " ('pre_dbv_enough', 'SELECT name FROM pre_dbv WHERE code = ? AND qty >= ?')");
    }

    @AfterAll
    static void clean() {
        // IF EXISTS keeps this harmless when data() calls it before the table exists.
        Platform.db().execute("DROP TABLE IF EXISTS pre_dbv");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'pre_dbv%'");
    }

    /**
     * Runs one data validator in a fresh process with a stored query name, semicolon-separated
     * parameter values and matching type names. Confirmation chooses whether a miss comes back as
     * a confirmation instead of an error, and alert is the text the tests expect back.
     * Platform.run(...).getErrors() yields the ValidationErrors holder, not yet the list.
     */
    private static ValidationErrors dataValidator(String validator, String query, String params, String types, boolean confirmation)
            throws Exception {
        return Platform.run(Kind.VALIDATOR, validator, Platform.startProcess(), "dbName=main", "queryName=" + query,
                "queryParams=" + params, "paramTypes=" + types, "confirmation=" + confirmation, "alert=Za mało sztuk").getErrors();
    }

    @ParameterizedTest
    @ValueSource(strings = {PRE_DATA, CUF_DATA})
    void dataValidatorPassesWhenTheStoredQueryFindsARow(String validator) throws Exception {
        // A1;3 with string;integer binds code A1 and minimum 3; A1 has qty 5, so a row is found
        // and nothing is reported.
        assertTrue(dataValidator(validator, "pre_dbv_enough", "A1;3", "string;integer", false).isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {PRE_DATA, CUF_DATA})
    void dataValidatorAlertsAsAnErrorOrAConfirmationWhenNothingIsFound(String validator) throws Exception {
        // B2 has qty 1 < 3, so nothing is found: without confirmation the alert is the single
        // error, with confirmation it becomes one confirmation with the title Uwaga.
        assertEquals(List.of("Za mało sztuk"), dataValidator(validator, "pre_dbv_enough", "B2;3", "string;integer", false).getErrors());
        List<Confirmation> confirmations = dataValidator(validator, "pre_dbv_enough", "B2;3", "string;integer", true).getConfirmations();
        assertEquals(1, confirmations.size());
        assertEquals("Za mało sztuk", confirmations.get(0).getMessage());
        assertEquals("Uwaga", confirmations.get(0).getTitle());
    }

    @ParameterizedTest
    @ValueSource(strings = {PRE_DATA, CUF_DATA})
    void dataValidatorReportsAFailedQueryAsADatabaseError(String validator) throws Exception {
        // pre_dbv_none was never registered, and the test expects the message key
        // validator.db_error instead of an exception.
        assertEquals(List.of("validator.db_error"), dataValidator(validator, "pre_dbv_none", "A1", "string", false).getErrors());
    }

    @ParameterizedTest
    @ValueSource(strings = {PRE_DATA, CUF_DATA})
    void dataValidatorRejectsAnUnknownParameterTypeOrAMissingOne(String validator) {
        // Type names are checked: integer is accepted, long is rejected with its name in the
        // message.
        IllegalArgumentException type = assertThrows(IllegalArgumentException.class,
                () -> dataValidator(validator, "pre_dbv_enough", "A1;3", "string;long", false));
        assertEquals("Zły typ parametru: long", type.getMessage());
        // Two values with one type end in ArrayIndexOutOfBoundsException carrying a count-mismatch
        // message, not in a database error.
        ArrayIndexOutOfBoundsException count = assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> dataValidator(validator, "pre_dbv_enough", "A1;3", "string", false));
        assertEquals("Liczba parametrów nie zgadza się z liczbą ich typów!", count.getMessage());
    }

    /**
     * Runs the exist-in-db validator with literal SQL on pre_dbv; here queryParams are names of
     * process variables, not values, and columns with columnsTypes describe the selected name and
     * qty.
     */
    private static ValidationErrors existValidator(String process, String query, String params, String types) throws Exception {
        return Platform.run(Kind.VALIDATOR, PRE_EXIST, process, "dbName=main", "tableName=pre_dbv", "query=" + query,
                "queryParams=" + params, "columns=name;qty", "columnsTypes=" + types, "confirmation=false", "alert=Brak w bazie")
                .getErrors();
    }

    @Test
    void existValidatorRunsTheGivenSqlWithTheVariablesAsParameters() throws Exception {
        // Placeholders take process variables: customer for the code, quantity for the minimum.
        String sql = "SELECT name, qty FROM pre_dbv WHERE code = ? AND qty >= ?";
        // A1 has qty 5, so quantity 5 satisfies qty >= 5 and passes, while quantity 6 finds no row
        // and gives the alert as an error.
        assertTrue(existValidator(Platform.startProcess("customer=A1", "quantity=5"), sql, "customer;quantity", "string;integer").isEmpty());
        assertEquals(List.of("Brak w bazie"),
                existValidator(Platform.startProcess("customer=A1", "quantity=6"), sql, "customer;quantity", "string;integer").getErrors());
    }

    @Test
    void existValidatorRunsAQueryWithoutParametersAndRejectsAnUnknownColumnType() throws Exception {
        String process = Platform.startProcess();
        // An empty queryParams runs the SQL without bindings; both rows exist, so it passes.
        assertTrue(existValidator(process, "SELECT name, qty FROM pre_dbv", "", "string;integer").isEmpty());
        // The unknown column type number surfaces as IllegalStateException with the message on its
        // cause, which is why getCause() is checked.
        IllegalStateException type = assertThrows(IllegalStateException.class,
                () -> existValidator(process, "SELECT name, qty FROM pre_dbv", "", "string;number"));
        assertEquals("Wrong types parameters", type.getCause().getMessage());
    }
}

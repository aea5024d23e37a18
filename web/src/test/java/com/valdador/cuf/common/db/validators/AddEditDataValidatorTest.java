/*
 * Tests add-edit-data-validator, which looks up a record through stored queries named by a prefix
 * plus suffixes such as _EXIST, _EQUAL and _INSERT. When the record is new or changed, it returns
 * callback data describing a confirmation window. The validate helper passes one code and one name
 * as the parameters of every query, together with the window texts. The callback test feeds a form
 * state that holds the user's button answer back through the harness and checks whether the stored
 * insert runs.
 */
package com.valdador.cuf.common.db.validators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.db.schemas.AddEditWindow;
import com.valdador.pwfl.workflow.form.FormState;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddEditDataValidatorTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE db_aed (code VARCHAR(10), name VARCHAR(20))");
        Platform.db().update("INSERT INTO db_aed VALUES ('A1', 'Ala')");
        // Queries are found by the base name db_aed plus a suffix: _EXIST checks the code alone,
        // and _EQUAL checks the code and name together.
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES"
                + " ('db_aed_EXIST', 'SELECT 1 AS found FROM db_aed WHERE code = ?'),"
                + " ('db_aed_EQUAL', 'SELECT 1 AS found FROM db_aed WHERE code = ? AND name = ?'),"
                + " ('db_aed_INSERT', 'INSERT INTO db_aed (code, name) VALUES (?, ?)')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_aed");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_aed%'");
    }

    private static ValidationErrors validate(String code, String name) throws Exception {
        // The update parameters list name before code, the reverse of the insert parameters, and
        // the window returns them in that order.
        return Platform.run(Kind.VALIDATOR, "add-edit-data-validator", Platform.startProcess(), "dbName=main", "queryName=db_aed",
                "existQueryParams=" + code, "existQueryParamsTypes=string", "equalQueryParams=" + code + ";" + name,
                "equalQueryParamsTypes=string;string", "addQueryParams=" + code + ";" + name, "addQueryParamsTypes=string;string",
                "updateQueryParams=" + name + ";" + code, "updateQueryParamsTypes=string;string", "windowName=Supplier",
                "addQuestion=Add?", "updateQuestion=Update?").getErrors();
    }

    @Test
    void newRecordOpensTheInsertWindow() throws Exception {
        // B2 is not in db_aed, so the window offers the insert, with the add question and a main
        // button named Dodaj.
        AddEditWindow window = (AddEditWindow) validate("B2", "Ola").getCallbackData();
        assertEquals("db_aed_INSERT", window.getQuery());
        assertEquals("Add?", window.getQuestion());
        assertEquals("Dodaj", window.getMainButtonName());
        assertArrayEquals(new String[] {"B2", "Ola"}, window.getQueryParams());
    }

    @Test
    void changedRecordOpensTheUpdateWindowAndAnEqualOneNone() throws Exception {
        // A1 exists but with the name Ala, so the equality check fails and the update window is
        // prepared.
        AddEditWindow window = (AddEditWindow) validate("A1", "Ola").getCallbackData();
        assertEquals("db_aed_UPDATE", window.getQuery());
        assertEquals("Update?", window.getQuestion());
        assertArrayEquals(new String[] {"Ola", "A1"}, window.getQueryParams());
        // A1 with Ala matches the stored row exactly, so no callback is invoked.
        assertFalse(validate("A1", "Ala").isCallbackInvoked());
    }

    @Test
    void callbackRunsTheInsertOnTheMainButtonOnlyAndACancelledWindowBlocksTheAcceptance() throws Exception {
        Object window = validate("NEW", "Ola").getCallbackData();
        // The answer is recorded under the window named Supplier, the value given as windowName.
        // Single quotes are turned into double quotes so that the text is valid JSON.
        String state = "{'user':'admin','variables':{'code':'NEW','name':'Ola'},'answers':{'Supplier':{'button':'Dodaj'}}}";
        FormState cancelled = FormState.read(state.replace("Dodaj", "Wróć do formularza").replace('\'', '"'));
        // A button other than the main one makes the callback return false, and the window stays
        // in the state with its question.
        assertFalse(Platform.harness().callback(cancelled, "add-edit-data-validator", window));
        assertEquals("Add?", cancelled.windows().get(0).get("content").get("question").asText());
        // The main button Dodaj makes the callback return true and run db_aed_INSERT with NEW and
        // Ola.
        assertTrue(Platform.harness().callback(FormState.read(state.replace('\'', '"')), "add-edit-data-validator", window));
        assertEquals("Ola", Platform.db().queryForObject("SELECT name FROM db_aed WHERE code = 'NEW'", String.class));
    }
}

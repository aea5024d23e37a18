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
        Platform.db().execute("CREATE TABLE t6_aed (code VARCHAR(10), name VARCHAR(20))");
        Platform.db().update("INSERT INTO t6_aed VALUES ('A1', 'Ala')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES"
                + " ('t6_aed_EXIST', 'SELECT 1 AS found FROM t6_aed WHERE code = ?'),"
                + " ('t6_aed_EQUAL', 'SELECT 1 AS found FROM t6_aed WHERE code = ? AND name = ?'),"
                + " ('t6_aed_INSERT', 'INSERT INTO t6_aed (code, name) VALUES (?, ?)')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS t6_aed");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 't6_aed%'");
    }

    private static ValidationErrors validate(String code, String name) throws Exception {
        return Platform.run(Kind.VALIDATOR, "add-edit-data-validator", Platform.startProcess(), "dbName=main", "queryName=t6_aed",
                "existQueryParams=" + code, "existQueryParamsTypes=string", "equalQueryParams=" + code + ";" + name,
                "equalQueryParamsTypes=string;string", "addQueryParams=" + code + ";" + name, "addQueryParamsTypes=string;string",
                "updateQueryParams=" + name + ";" + code, "updateQueryParamsTypes=string;string", "windowName=Supplier",
                "addQuestion=Add?", "updateQuestion=Update?").getErrors();
    }

    @Test
    void newRecordOpensTheInsertWindow() throws Exception {
        AddEditWindow window = (AddEditWindow) validate("B2", "Ola").getCallbackData();
        assertEquals("t6_aed_INSERT", window.getQuery());
        assertEquals("Add?", window.getQuestion());
        assertEquals("Dodaj", window.getMainButtonName());
        assertArrayEquals(new String[] {"B2", "Ola"}, window.getQueryParams());
    }

    @Test
    void changedRecordOpensTheUpdateWindowAndAnEqualOneNone() throws Exception {
        AddEditWindow window = (AddEditWindow) validate("A1", "Ola").getCallbackData();
        assertEquals("t6_aed_UPDATE", window.getQuery());
        assertEquals("Update?", window.getQuestion());
        assertArrayEquals(new String[] {"Ola", "A1"}, window.getQueryParams());
        assertFalse(validate("A1", "Ala").isCallbackInvoked());
    }

    @Test
    void callbackRunsTheInsertOnTheMainButtonOnlyAndACancelledWindowBlocksTheAcceptance() throws Exception {
        Object window = validate("t26d", "Ola").getCallbackData();
        String state = "{'user':'admin','variables':{'code':'t26d','name':'Ola'},'answers':{'Supplier':{'button':'Dodaj'}}}";
        FormState cancelled = FormState.read(state.replace("Dodaj", "Wróć do formularza").replace('\'', '"'));
        assertFalse(Platform.harness().callback(cancelled, "add-edit-data-validator", window));
        assertEquals("Add?", cancelled.windows().get(0).get("content").get("question").asText());
        assertTrue(Platform.harness().callback(FormState.read(state.replace('\'', '"')), "add-edit-data-validator", window));
        assertEquals("Ola", Platform.db().queryForObject("SELECT name FROM t6_aed WHERE code = 't26d'", String.class));
    }
}

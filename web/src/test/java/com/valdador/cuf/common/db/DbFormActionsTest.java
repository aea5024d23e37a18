/*
 * Drives three form actions through Platform.form, each from a JSON form state, an event and the
 * action's parameters, and reads the resulting state back with value(). The actions fill variables
 * or a paged table from stored queries, or insert or update a record after a dialog answer. The
 * table and stored queries are recreated before every test because the last test writes to the
 * table.
 */
package com.valdador.cuf.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scripts of the database form actions of 010, on a small table and stored queries. */
class DbFormActionsTest {

    @BeforeEach
    void data() throws Exception {
        Platform.harness();
        cleanUp();
        Platform.db().execute("CREATE TABLE form_items (id INT PRIMARY KEY, name VARCHAR(20))");
        Platform.db().update("INSERT INTO form_items VALUES (1, 'a'), (2, 'b'), (3, 'b')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('form_from', 'SELECT id, name FROM form_items WHERE id >= ? ORDER BY id'),"
                + " ('form_item_EXIST', 'SELECT id FROM form_items WHERE id = ?'),"
                + " ('form_item_EQUAL', 'SELECT id FROM form_items WHERE id = ? AND name = ?'),"
                + " ('form_item_INSERT', 'INSERT INTO form_items (id, name) VALUES (?, ?)'),"
                + " ('form_item_UPDATE', 'UPDATE form_items SET name = ? WHERE id = ?')");
    }

    @AfterAll
    static void cleanUp() {
        Platform.db().execute("DROP TABLE IF EXISTS form_items");
        // The backslash escapes the underscore, so LIKE removes only names starting with form_ and
        // not form followed by any character.
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'form\\_%'");
    }

    static String value(FormState form, String id) {
        // Double quotes become single quotes so the expected values can be written inline in Java
        // strings.
        return form.json(id).replace('"', '\'');
    }

    @Test
    void dataFromQueryFillsATableOrVariablesFromTheStoredQuery() throws Exception {
        String state = "{'tables':{'t':['id','name']},'variables':{'min':2,'id':[9],'name':['z']}}";
        String action = "com.valdador.cuf.common.db.action.GetDataFromPredefinedQueryAction";
        // @min takes the value of the form variable min, with integer as its type. The two result
        // columns land in id and name, and overwrite replaces their old contents 9 and z.
        FormState form = Platform.form(state, action, "change:min", "database=main", "queryName=form_from", "queryParams=@min integer",
                "targetVariables=id;name", "dynamicTableId=t", "overwrite=true");
        assertEquals("[2,3]", value(form, "id"));
        assertEquals("['b','b']", value(form, "name"));
        String single = "{'variables':{'name':null,'other':'o'}}";
        // With a literal 2 the query returns ids 2 and 3, both named b, and multiVals=unique
        // collapses the equal values to one.
        form = Platform.form(single, action, "click:get", "database=main", "queryName=form_from", "queryParams=2 integer",
                "targetVariables=name", "multiVals=unique");
        assertEquals("'b'", value(form, "name"));
        // Parameter 1 returns three rows whose names are a, b and b. Without multiVals, name stays
        // null and a message reports the count.
        form = Platform.form(single, action, "click:get", "database=main", "queryName=form_from", "queryParams=1 integer",
                "targetVariables=name");
        assertEquals("null", value(form, "name"));
        assertEquals(List.of("Zapytanie form_from zwróciło 3 wartości dla zmiennej name"), List.of(form.messages()));
    }

    @Test
    void dataTableFromDbLoadsAPageThenTheNextNumberingTheRows() throws Exception {
        String state = "{'tables':{'t':['lp','id','name']},'variables':{'min':'1','lp':[],'id':[],'name':['old']}}";
        // lp is among the dynamic variables but not among the columns, and it receives the running
        // row numbers. Columns 1 and 2 of each row fill id and name.
        String[] parameters = {"datebaseName=main", "queryKey=form_from", "queryParameters=@min integer", "columnNames=id;name",
            "columnIndexes=1;2", "columnTypes=integer;string", "dynamicVariables=lp;id;name", "pageSize=2"};
        String action = "com.valdador.cuf.common.table.actions.DataTableFromDBAction";
        // The load event fetches the first page of two rows and replaces the old name value.
        FormState form = Platform.form(state, action, "load", parameters);
        assertEquals("[1,2]", value(form, "lp"));
        assertEquals("['a','b']", value(form, "name"));
        // The previous state is passed back, so the next-page click appends the third and last row
        // instead of replacing the first page. With nothing more to fetch, the button is listed as
        // hidden.
        form = Platform.form(form.toJson(), action, "click:Następna strona", parameters);
        assertEquals("[1,2,3]", value(form, "lp"));
        assertEquals("[1,2,3]", value(form, "id"));
        assertEquals("['Następna strona']", form.getRoot().get("hidden").toString().replace('"', '\''));
    }

    @Test
    void addEditWindowInsertsAMissingRecordAndUpdatesADifferentOne() throws Exception {
        // The answers entry maps the window name to the button pressed. Each save below swaps in a
        // different id and answer.
        String state = "{'variables':{'id':'4','name':'d','other':'x'},'answers':{'Zapis':'Dodaj'}}";
        String[] parameters = {"dbName=main", "queryName=form_item", "existQueryParams=@id", "existQueryParamsTypes=integer",
            "equalQueryParams=@id;@name", "equalQueryParamsTypes=integer;string", "addQueryParams=@id;@name",
            "addQueryParamsTypes=integer;string", "updateQueryParams=@name;@id", "updateQueryParamsTypes=string;integer",
            "windowName=Zapis", "addQuestion=Dodać?", "updateQuestion=Zmienić?", "addButtonText=Dodaj", "updateButtonText=Zmień",
            "forwardButtonText=Dalej", "cancelButtonText=Wróć"};
        String action = "com.valdador.cuf.common.db.action.AddEditDBDataWindow";
        // The stored queries share the form_item prefix given as queryName and differ by suffix.
        // Id 4 is absent, so the add answer inserts 4 d.
        Platform.form(state, action, "click:save", parameters);
        // Id 1 exists with a different name, and the update answer renames it to d.
        Platform.form(state.replace("'4'", "'1'").replace("'Dodaj'", "'Zmień'"), action, "click:save", parameters);
        // Id 2 also differs, but the cancel answer leaves it as b.
        Platform.form(state.replace("'4'", "'2'").replace("'Dodaj'", "'Wróć'"), action, "click:save", parameters);
        assertEquals(List.of("1 d", "2 b", "3 b", "4 d"), Platform.db().queryForList("SELECT id || ' ' || name FROM form_items ORDER BY id",
                String.class));
    }
}

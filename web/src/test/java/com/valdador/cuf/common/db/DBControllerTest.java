/*
 * Calls the stored-query routes over HTTP: a paged table route, an execute route, a plain get
 * route and a route listing database aliases. The queries are stored by name in pm_dbqueries and
 * read a table created here.
 */
package com.valdador.cuf.common.db;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBControllerTest {

    /**
     * This runs before each test rather than once, because the execute test renames row 1 and the
     * other tests expect the original rows. clean() first drops whatever the previous test left.
     */
    @BeforeEach
    void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE db_dbc (id INT PRIMARY KEY, name VARCHAR(20))");
        Platform.db().update("INSERT INTO db_dbc VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('db_dbc_from', 'SELECT id, name FROM db_dbc WHERE id >= ? ORDER BY id'),"
                + " ('db_dbc_rename', 'UPDATE db_dbc SET name = ? WHERE id = ?')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_dbc");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_dbc%'");
    }

    @Test
    void tableRouteReturnsOnePageOfTheStoredQueryAndTheTotal() throws Exception {
        // Parameters arrive as strings with a parallel list of types. The query keeps ids 2 and 3,
        // so the total is 2, and start 1 with limit 1 returns only the row at index 1, which is id
        // 3.
        JsonNode page = reply(Platform.post("/api/actions/data-table-from-db-action/get", "{'dbName':'main','queryKey':'db_dbc_from',"
                + "'queryParameters':['2'],'queryParametersTypes':['integer'],'start':1,'limit':1}"));
        assertEquals(2, page.get("total").asLong());
        assertEquals(json("[{'id':3,'name':'c'}]"), page.get("data"));
    }

    @Test
    void executeRouteRunsTheStoredUpdate() throws Exception {
        assertEquals("OK", Platform.post("/api/actions/data/execute", "{'dbName':'main','queryId':'db_dbc_rename','queryParams':['z',1]}")
                .getContentAsString());
        assertEquals("z", Platform.db().queryForObject("SELECT name FROM db_dbc WHERE id = 1", String.class));
    }

    @Test
    void getRouteReturnsTheRowsOfTheStoredQuery() throws Exception {
        // Here each parameter carries its value and its type in one string, separated by a space;
        // queryTable is sent empty.
        assertEquals(json("[{'id':3,'name':'c'}]"), reply(Platform.http("GET", "/api/actions/data/get", "database=main", "queryTable=",
                "queryName=db_dbc_from", "queryParams[]=3 integer")));
    }

    @Test
    void aliasesRouteListsTheDatabaseAliases() throws Exception {
        assertEquals(json("['main']"), reply(Platform.http("GET", "/api/actions/db-aliases-names")));
    }
}

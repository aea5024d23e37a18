/*
 * Covers the datafromdb routes, which run named queries from pm_dbqueries against a table created
 * here. finder returns a page plus the total, check classifies a record through two queries, and
 * execute runs a stored statement. Setup runs once for the class, so the row that the check test
 * inserts stays in the table until clean() drops it.
 */
package com.valdador.cuf.common.db;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataFromDBControllerTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE db_dfdb (id INT PRIMARY KEY, name VARCHAR(20))");
        Platform.db().update("INSERT INTO db_dfdb VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('db_dfdb_from', 'SELECT id, name FROM db_dfdb WHERE id >= ? ORDER BY id'),"
                + " ('db_dfdb_all', 'SELECT name FROM db_dfdb ORDER BY id'), ('db_dfdb_id', 'SELECT id FROM db_dfdb WHERE id = ?'),"
                + " ('db_dfdb_same', 'SELECT id FROM db_dfdb WHERE id = ? AND name = ?'), ('db_dfdb_add', 'INSERT INTO db_dfdb VALUES (?, ?)')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_dfdb");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_dfdb%'");
    }

    private static JsonNode find(String body) throws Exception {
        return reply(Platform.post("/api/actions/datafromdb/finder", body));
    }

    @Test
    void finderReturnsOnePageOfTheStoredQueryAndTheTotal() throws Exception {
        JsonNode page = find("{'dbName':'main','queryKey':'db_dfdb_from','queryParameters':['2'],'queryParametersTypes':['integer'],"
                + "'start':1,'limit':1}");
        assertEquals(2, page.get("total").asLong());
        assertEquals(json("[{'id':3,'name':'c'}]"), page.get("data"));
    }

    @Test
    void parametersWithoutTypesAreLeftOut() throws Exception {
        // The query has no placeholders and the parameter x has no type, so it is left out rather
        // than bound. All 3 rows count toward the total, and start 0 with limit 2 gives the first
        // two.
        JsonNode page = find("{'dbName':'main','queryKey':'db_dfdb_all','queryParameters':['x'],'start':0,'limit':2}");
        assertEquals(3, page.get("total").asLong());
        assertEquals(json("[{'name':'a'},{'name':'b'}]"), page.get("data"));
    }

    @Test
    void unknownStoredQueryFails() {
        // The failure arrives wrapped, so the assertion inspects its cause, whose text names the
        // missing query.
        Exception failure = assertThrows(Exception.class, () -> find("{'dbName':'main','queryKey':'db_dfdb_none','start':0,'limit':2}"));
        assertEquals(true, String.valueOf(failure.getCause()).contains("db_dfdb_none"), String.valueOf(failure));
    }

    @Test
    void checkTellsWhetherTheRecordExistsAsIsAndExecuteRunsAStoredUpdate() throws Exception {
        // existQueryId looks the record up by id alone and equalQueryId by id and name; check
        // receives the parameters for both.
        String check = "{'dbName':'main','existQueryId':'db_dfdb_id','equalQueryId':'db_dfdb_same','existQueryParams':[%s],"
                + "'equalQueryParams':[%s, '%s']}";
        // Row 2 is named b. With name b both queries match, giving exist. With x only the id
        // matches, giving different_exist. Id 9 matches neither query, giving not_exist until
        // execute inserts it.
        assertEquals("exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 2, 2, "b")).getContentAsString());
        assertEquals("different_exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 2, 2, "x")).getContentAsString());
        assertEquals("not_exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 9, 9, "x")).getContentAsString());
        assertEquals("OK", Platform.post("/api/actions/datafromdb/execute",
                "{'dbName':'main','queryId':'db_dfdb_add','queryParams':[9, 'x']}").getContentAsString());
        assertEquals("exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 9, 9, "x")).getContentAsString());
    }
}

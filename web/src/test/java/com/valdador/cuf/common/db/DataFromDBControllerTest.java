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
        Platform.db().execute("CREATE TABLE t6_dfdb (id INT PRIMARY KEY, name VARCHAR(20))");
        Platform.db().update("INSERT INTO t6_dfdb VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('t6_dfdb_from', 'SELECT id, name FROM t6_dfdb WHERE id >= ? ORDER BY id'),"
                + " ('t6_dfdb_all', 'SELECT name FROM t6_dfdb ORDER BY id'), ('t6_dfdb_id', 'SELECT id FROM t6_dfdb WHERE id = ?'),"
                + " ('t6_dfdb_same', 'SELECT id FROM t6_dfdb WHERE id = ? AND name = ?'), ('t6_dfdb_add', 'INSERT INTO t6_dfdb VALUES (?, ?)')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS t6_dfdb");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 't6_dfdb%'");
    }

    private static JsonNode find(String body) throws Exception {
        return reply(Platform.post("/api/actions/datafromdb/finder", body));
    }

    @Test
    void finderReturnsOnePageOfTheStoredQueryAndTheTotal() throws Exception {
        JsonNode page = find("{'dbName':'main','queryKey':'t6_dfdb_from','queryParameters':['2'],'queryParametersTypes':['integer'],"
                + "'start':1,'limit':1}");
        assertEquals(2, page.get("total").asLong());
        assertEquals(json("[{'id':3,'name':'c'}]"), page.get("data"));
    }

    @Test
    void parametersWithoutTypesAreLeftOut() throws Exception {
        JsonNode page = find("{'dbName':'main','queryKey':'t6_dfdb_all','queryParameters':['x'],'start':0,'limit':2}");
        assertEquals(3, page.get("total").asLong());
        assertEquals(json("[{'name':'a'},{'name':'b'}]"), page.get("data"));
    }

    @Test
    void unknownStoredQueryFails() {
        Exception failure = assertThrows(Exception.class, () -> find("{'dbName':'main','queryKey':'t6_dfdb_none','start':0,'limit':2}"));
        assertEquals(true, String.valueOf(failure.getCause()).contains("t6_dfdb_none"), String.valueOf(failure));
    }

    @Test
    void checkTellsWhetherTheRecordExistsAsIsAndExecuteRunsAStoredUpdate() throws Exception {
        String check = "{'dbName':'main','existQueryId':'t6_dfdb_id','equalQueryId':'t6_dfdb_same','existQueryParams':[%s],"
                + "'equalQueryParams':[%s, '%s']}";
        assertEquals("exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 2, 2, "b")).getContentAsString());
        assertEquals("different_exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 2, 2, "x")).getContentAsString());
        assertEquals("not_exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 9, 9, "x")).getContentAsString());
        assertEquals("OK", Platform.post("/api/actions/datafromdb/execute",
                "{'dbName':'main','queryId':'t6_dfdb_add','queryParams':[9, 'x']}").getContentAsString());
        assertEquals("exist", Platform.post("/api/actions/datafromdb/check", String.format(check, 9, 9, "x")).getContentAsString());
    }
}

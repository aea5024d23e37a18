package com.valdador.cuf.common.db.servlet;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataFromQueryServletTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE t6_dfq (id INT, name VARCHAR(20))");
        Platform.db().update("INSERT INTO t6_dfq VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('t6_dfq_above', 'SELECT name FROM t6_dfq WHERE id > ? ORDER BY id')");
        Platform.db().execute("CREATE TABLE t6_dfq_queries (query_name VARCHAR(50), query TEXT)");
        Platform.db().update("INSERT INTO t6_dfq_queries VALUES ('t6_dfq_above', 'SELECT name FROM t6_dfq WHERE id < ? ORDER BY id')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS t6_dfq");
        Platform.db().execute("DROP TABLE IF EXISTS t6_dfq_queries");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 't6_dfq%'");
    }

    @Test
    void returnsTheRowsOfTheStoredQuery() throws Exception {
        assertEquals(json("[{'name':'b'},{'name':'c'}]"), reply(Platform.http("GET", "/api/db/getQueryData", "database=main",
                "queryTable=", "queryName=t6_dfq_above", "queryParams[]=1 integer")));
    }

    @Test
    void queryInTheNamedTableComesBeforeTheSystemOne() throws Exception {
        assertEquals(json("[{'name':'a'}]"), reply(Platform.http("GET", "/api/db/getQueryData", "database=main",
                "queryTable=t6_dfq_queries", "queryName=t6_dfq_above", "queryParams[]=2 integer")));
    }
}

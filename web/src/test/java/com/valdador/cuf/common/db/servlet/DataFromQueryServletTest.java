/*
 * Tests the /api/db/getQueryData endpoint, which runs a named query with typed parameters and
 * replies with its rows as JSON. The query name db_dfq_above is stored twice with opposite
 * conditions: as id > ? in pm_dbqueries and as id < ? in db_dfq_queries. The returned rows
 * therefore show which table supplied the query. An empty queryTable uses the pm_dbqueries
 * version.
 */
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
        Platform.db().execute("CREATE TABLE db_dfq (id INT, name VARCHAR(20))");
        Platform.db().update("INSERT INTO db_dfq VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        Platform.db().update("INSERT INTO pm_dbqueries (name, query) VALUES ('db_dfq_above', 'SELECT name FROM db_dfq WHERE id > ? ORDER BY id')");
        Platform.db().execute("CREATE TABLE db_dfq_queries (query_name VARCHAR(50), query TEXT)");
        // The opposite comparison makes the two stored versions return different rows for the same
        // parameter.
        Platform.db().update("INSERT INTO db_dfq_queries VALUES ('db_dfq_above', 'SELECT name FROM db_dfq WHERE id < ? ORDER BY id')");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS db_dfq");
        Platform.db().execute("DROP TABLE IF EXISTS db_dfq_queries");
        Platform.db().update("DELETE FROM pm_dbqueries WHERE name LIKE 'db_dfq%'");
    }

    @Test
    void returnsTheRowsOfTheStoredQuery() throws Exception {
        // With id > 1, the pm_dbqueries version returns b and c in id order.
        assertEquals(json("[{'name':'b'},{'name':'c'}]"), reply(Platform.http("GET", "/api/db/getQueryData", "database=main",
                "queryTable=", "queryName=db_dfq_above", "queryParams[]=1 integer")));
    }

    @Test
    void queryInTheNamedTableComesBeforeTheSystemOne() throws Exception {
        // Naming db_dfq_queries selects its id < 2 version, which returns only a.
        assertEquals(json("[{'name':'a'}]"), reply(Platform.http("GET", "/api/db/getQueryData", "database=main",
                "queryTable=db_dfq_queries", "queryName=db_dfq_above", "queryParams[]=2 integer")));
    }
}

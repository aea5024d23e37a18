/*
 * Exercises the static lookups of DBTools. GetDataFromDB runs every pm_querydatachooser definition
 * of a name, binding parameters from a criteria map. GetCriteriaFromJSON and GetResultsFromJSON
 * map between process variables, criteria and result rows, and GetConstatntFromDB reads
 * pm_cust_process_constatns. tables() calls drop() first so leftovers of an earlier run go, then
 * fills acc_fk_bookings. Every definition and constant the tests add is named "acc_..." so that
 * drop() removes them all.
 */
package com.valdador.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBToolsTest {

    @BeforeAll
    static void tables() throws Exception {
        Platform.harness();
        drop();
        Platform.db().update("CREATE TABLE IF NOT EXISTS acc_fk_bookings (nip VARCHAR(20), status VARCHAR(20), numer VARCHAR(20), kwota INTEGER, db VARCHAR(10))");
        Platform.db().update("DELETE FROM acc_fk_bookings");
        // nip '1' has two rows, kwota 5 and 7, the second with a NULL numer; nip '2' has one.
        Platform.db().update("INSERT INTO acc_fk_bookings VALUES ('1', 'ok', 'FK/1', 5, 'main'), ('1', 'ok', NULL, 7, 'main'), ('2', 'ok', 'FK/2', 0, 'main')");
        // Two rows share the field name, and the test expects "100".
        Platform.db().update("INSERT INTO pm_cust_process_constatns (field, value) VALUES ('acc_limit', '100'), ('acc_limit', '200')");
    }

    @AfterAll
    static void drop() {
        Platform.db().update("DELETE FROM pm_querydatachooser WHERE name LIKE 'acc\\_%'");
        Platform.db().update("DELETE FROM pm_cust_process_constatns WHERE field LIKE 'acc\\_%'");
        Platform.db().update("DROP TABLE IF EXISTS acc_fk_bookings");
    }

    private static void query(String name, String query, String countQuery, String parameters) {
        // Leaves the three external-database columns null.
        query(name, query, countQuery, parameters, null, null, null);
    }

    private static void query(String name, String query, String countQuery, String parameters, String externalDb, String confName, String className) {
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters, externaldb, externaldbconfname, fullclassname)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", name, query, countQuery, parameters, externalDb, confName, className);
    }

    /**
     * Builds a map from alternating keys and values; an odd count fails on pairs[i + 1].
     */
    private static Map<String, String> criteria(String... pairs) {
        Map<String, String> criteria = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            criteria.put(pairs[i], pairs[i + 1]);
        }
        return criteria;
    }

    @Test
    void queryDefinitionRules() throws Exception {
        // every definition of the name, rows concatenated; lower-case columns, NULL as ""
        query("acc_both", "SELECT numer AS NUMER FROM acc_fk_bookings WHERE nip = ? ORDER BY kwota", "SELECT 1", "nip");
        // Same name as the previous definition, so its rows are expected after those of the first.
        query("acc_both", "SELECT 'X' AS numer WHERE ? = 'ok'", "SELECT 1", "status");
        // Ordered by kwota, nip 1 gives FK/1, then the NULL numer as "". The second definition's
        // status = 'ok' adds "X", and the alias NUMER comes back as "numer".
        assertEquals(List.of(Map.of("numer", "FK/1"), Map.of("numer", ""), Map.of("numer", "X")),
                DBTools.GetDataFromDB("acc_both", criteria("nip", "1", "status", "ok")));
        // DCKEY is the data chooser's query; a typed name binds with its type, blank as 0; a name not in the criteria is a constant
        query("acc_typed", "SELECT numer FROM acc_fk_bookings WHERE nip = ? AND kwota > ? AND kwota < ?", "SELECT count(*) FROM acc_fk_bookings "
                + "WHERE nip = ? AND kwota > ? AND kwota < ?", "DCKEY,min:int,6:int");
        // Traced: DCKEY takes "1" from the data chooser's query criterion as nip, "min" is blank
        // and binds as 0, and "6" is not a criterion so it binds the constant 6. kwota > 0 and < 6
        // keeps only the row with kwota 5, FK/1.
        assertEquals(List.of(Map.of("numer", "FK/1")), DBTools.GetDataFromDB("acc_typed",
                criteria("GetDataChooserContentServlet_parameter_query", "1", "min", "")));
        // the definition on an external database: its class gives the connection of the configuration
        query("acc_external", "SELECT numer FROM acc_fk_bookings WHERE nip = ?", "SELECT 1", "nip", "TRUE", "acc_main",
                "com.valdador.client.utils.ExternalDatabase");
        // ExternalDatabase returns the platform's own connection for acc_main, so nip 2 yields
        // FK/2.
        assertEquals(List.of(Map.of("numer", "FK/2")), DBTools.GetDataFromDB("acc_external", criteria("nip", "2")));
        // a definition without the main or the count query is skipped; an unknown name gives no rows
        query("acc_blank", " ", "SELECT 1", "NULL");
        // A blank main query leaves nothing to run: the result is an empty list, not null.
        assertEquals(List.of(), DBTools.GetDataFromDB("acc_blank", criteria()));
        assertEquals(List.of(), DBTools.GetDataFromDB("acc_no_such_query", criteria()));
    }

    @Test
    void jsonAndConstantRules() throws Exception {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("nip", "1");
        context.put("status", "ok");
        // only keys marked "value" are taken from the process; results come from the first row only
        assertEquals(Map.of("nip", "1"), DBTools.GetCriteriaFromJSON("{\"nip\":\"value\",\"status\":\"const\"}", context));
        // Only "value" keys are copied, and only from the first row, so FK/9 is ignored.
        assertEquals(Map.of("numer", "FK/1"), DBTools.GetResultsFromJSON("{\"numer\":\"value\",\"kwota\":\"x\"}",
                List.of(Map.of("numer", "FK/1", "kwota", "5"), Map.of("numer", "FK/9", "kwota", "9"))));
        assertEquals(Map.of(), DBTools.GetResultsFromJSON("{\"numer\":\"value\"}", List.of()));
        assertEquals("100", DBTools.GetConstatntFromDB("acc_limit"));
        // An unknown field gives "" rather than null.
        assertEquals("", DBTools.GetConstatntFromDB("acc_no_such_constant"));
    }

    @Test
    void errorPaths() throws Exception {
        // fewer parameter names than '?', no names at all, an external definition without its class or with a failing one: null
        query("acc_count", "SELECT 1 WHERE ? = ? ", "SELECT 1", "a");
        // Parameter names "NULL" mean none, yet the query has a '?'.
        query("acc_noparams", "SELECT 1 WHERE 1 = ?", "SELECT 1", "NULL");
        // Marked external with lower-case "true" but without a class.
        query("acc_noclass", "SELECT 1", "SELECT 1", null, "true", "acc_main", null);
        // ExternalDatabase throws for every configuration but acc_main.
        query("acc_badconf", "SELECT 1", "SELECT 1", null, "TRUE", "acc_other", "com.valdador.client.utils.ExternalDatabase");
        query("acc_badsql", "SELECT * FROM acc_no_such_table", "SELECT 1", null);
        for (String name : new String[] {"acc_count", "acc_noparams", "acc_noclass", "acc_badconf", "acc_badsql"}) {
            // Each of these gives null, unlike the empty list of a blank or unknown definition.
            assertNull(DBTools.GetDataFromDB(name, criteria("a", "1")), name);
        }
        // a criterion that is not text
        assertThrows(ClassCastException.class, () -> DBTools.GetCriteriaFromJSON("{\"nip\":1}", new HashMap<String, Object>()));
    }
}

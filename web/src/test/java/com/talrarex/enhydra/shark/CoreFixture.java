package com.talrarex.enhydra.shark;

import com.talrarex.web.Platform;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test data of the core tests: the users core_user and core_other and processes of core
 * (src/test/resources/xpdl/core.xpdl), whose first activity "check" is assigned to core_user.
 */
public final class CoreFixture {

    public static final String USER = "core_user";

    public static void users() throws Exception {
        Platform.harness();
        Platform.db().update("DELETE FROM usertable WHERE userid = 'core_user2' AND NOT EXISTS (SELECT 1 FROM pm_positions p WHERE p.userid = usertable.objectid)");
        Platform.db().update("INSERT INTO usertable (userid, password, firstname, lastname, email) VALUES "
                + "('core_user', 'corepw', 'Tina', 'User', 'core@example.com'), ('core_other', 'x', 'Otto', 'Other', NULL) "
                + "ON CONFLICT (userid) DO UPDATE SET active = 1");
    }

    /** Starts a core process as core_user with the "variable=value" values; returns its id. */
    public static String start(String... variables) throws Exception {
        users();
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : variables) {
            values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return Platform.harness().startProcess(new File("src/test/resources/xpdl/core.xpdl"), "core", values, USER);
    }

    public static String activity(String processId, String definitionId) {
        return Platform.db().queryForObject("SELECT id FROM activities WHERE processid = ? AND activitydefinitionid = ?", String.class,
                processId, definitionId);
    }

    public static String state(String activityId) {
        return Platform.db().queryForObject("SELECT state FROM activities WHERE id = ?", String.class, activityId);
    }

    /** The user takes the assigned activity on. */
    public static void takeOn(String activityId) {
        Platform.db().update("UPDATE assignmentstable SET isaccepted = TRUE WHERE activityid = ?", activityId);
    }

    private CoreFixture() {
    }
}

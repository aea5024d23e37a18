/*
 * Checks that delegated-user-app, reached when a substitute accepts the first activity, writes the
 * substituted user's login and positions. Users, positions and one substitution row are inserted
 * once before all tests and removed after. registeredByBob starts a process, accepts it as the
 * substitute and returns the resulting variables.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * delegated-user-app runs in the automatic activity that follows the registration of a
 * common_delegation process (assigned to common_ala) while common_bob accepts it; common_bob substitutes
 * common_ala. common_ala holds positions common_d_p1 and common_d_p2, common_bob common_d_p3.
 */
class DelegatedUserAppTest {

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        // Cleaning first removes rows left by an earlier run, so the inserts below do not
        // duplicate them.
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('common_ala', 'Ala', 'D'), ('common_bob', 'Bob', 'D')");
        // The substituted user's positions are inserted p2 before p1, while the test expects
        // "common_d_p1;common_d_p2", so the result order does not follow insertion.
        for (String[] p : new String[][] {{"common_d_p2", "common_ala"}, {"common_d_p1", "common_ala"}, {"common_d_p3", "common_bob"}}) {
            // The position's userid column is filled from the user's objectid, looked up by login.
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid) SELECT ?, ?, objectid FROM usertable WHERE userid = ?",
                    p[0], p[0], p[1]);
        }
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('common_ala', 'common_bob')");
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        // The underscores are escaped so LIKE matches them literally instead of as
        // single-character wildcards.
        db.update("DELETE FROM pm_substitutions WHERE substitute LIKE 'common\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'common\\_d\\_%'");
        db.update("DELETE FROM assignmentstable WHERE resourceid LIKE 'common\\_%'");
        db.update("DELETE FROM usertable WHERE userid IN ('common_ala', 'common_bob')");
    }

    private static Map<String, Object> registeredByBob() throws Exception {
        String process = CommonProcesses.start("common_delegation");
        Platform.harness().accept(process, Platform.openActivity(process), Map.of(), "common_bob");
        return Platform.variables(process);
    }

    @Test
    void substituteIsResolvedToTheSubstitutedUserWithHisPositions() throws Exception {
        Map<String, Object> variables = registeredByBob();
        assertEquals("common_ala", variables.get("login"));
        assertEquals("common_d_p1;common_d_p2", variables.get("result"));
    }

    @Test
    void withoutASubstitutionTheLoginStays() throws Exception {
        // The finally block puts the substitution back, so the other test still finds it whichever
        // order the tests run in.
        Platform.db().update("DELETE FROM pm_substitutions WHERE substitute = 'common_bob'");
        try {
            Map<String, Object> variables = registeredByBob();
            assertEquals("common_bob", variables.get("login"));
            assertEquals("common_d_p3", variables.get("result"));
        } finally {
            Platform.db().update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('common_ala', 'common_bob')");
        }
    }
}

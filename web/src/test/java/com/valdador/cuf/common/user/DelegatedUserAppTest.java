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
 * t10_delegation process (assigned to t10_ala) while t10_bob accepts it; t10_bob substitutes
 * t10_ala. t10_ala holds positions t10_d_p1 and t10_d_p2, t10_bob t10_d_p3.
 */
class DelegatedUserAppTest {

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('t10_ala', 'Ala', 'D'), ('t10_bob', 'Bob', 'D')");
        for (String[] p : new String[][] {{"t10_d_p2", "t10_ala"}, {"t10_d_p1", "t10_ala"}, {"t10_d_p3", "t10_bob"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid) SELECT ?, ?, objectid FROM usertable WHERE userid = ?",
                    p[0], p[0], p[1]);
        }
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('t10_ala', 't10_bob')");
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_substitutions WHERE substitute LIKE 't10\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't10\\_d\\_%'");
        db.update("DELETE FROM assignmentstable WHERE resourceid LIKE 't10\\_%'");
        db.update("DELETE FROM usertable WHERE userid IN ('t10_ala', 't10_bob')");
    }

    private static Map<String, Object> registeredByBob() throws Exception {
        String process = CommonProcesses.start("t10_delegation");
        Platform.harness().accept(process, Platform.openActivity(process), Map.of(), "t10_bob");
        return Platform.variables(process);
    }

    @Test
    void substituteIsResolvedToTheSubstitutedUserWithHisPositions() throws Exception {
        Map<String, Object> variables = registeredByBob();
        assertEquals("t10_ala", variables.get("login"));
        assertEquals("t10_d_p1;t10_d_p2", variables.get("result"));
    }

    @Test
    void withoutASubstitutionTheLoginStays() throws Exception {
        Platform.db().update("DELETE FROM pm_substitutions WHERE substitute = 't10_bob'");
        try {
            Map<String, Object> variables = registeredByBob();
            assertEquals("t10_bob", variables.get("login"));
            assertEquals("t10_d_p3", variables.get("result"));
        } finally {
            Platform.db().update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('t10_ala', 't10_bob')");
        }
    }
}

package com.valdador.precomponents.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The precomponents "delegated-user-app" and 013's cuf "delegated-user-setter": who an activity's
 * user acts for when substituting, with that user's positions or superiors. t11_eva substitutes
 * t11_ala; t11_ala holds t11_p_ala (under t11_bob's t11_p_boss) and t11_p_ala2 (under t11_eva's
 * t11_p_eva, itself under t11_p_boss); t11_ned holds no position.
 */
class DelegatedUserTest {

    private static final String APP = "com.valdador.precomponents.common.user.application.DelegatedUserApp";

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('t11_ala', 'Ala', 'Kot'), ('t11_bob', 'Bob', 'Szef'),"
                + " ('t11_eva', 'Eva', 'Lis'), ('t11_ned', 'Ned', 'Nowy')");
        position("t11_p_boss", "t11_bob", null);
        position("t11_p_eva", "t11_eva", "t11_p_boss");
        position("t11_p_ala", "t11_ala", "t11_p_boss");
        position("t11_p_ala2", "t11_ala", "t11_p_eva");
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('t11_ala', 't11_eva')");
    }

    private static void position(String symbol, String user, String higher) {
        Platform.db().update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid) VALUES (?, ?,"
                + " (SELECT objectid FROM usertable WHERE userid = ?), (SELECT id FROM pm_positions WHERE positionsymbol = ?))",
                symbol, symbol, user, higher);
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_substitutions WHERE userid LIKE 't11\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol IN ('t11_p_ala', 't11_p_ala2')");
        db.update("DELETE FROM pm_positions WHERE positionsymbol = 't11_p_eva'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol = 't11_p_boss'");
        db.update("DELETE FROM usertable WHERE userid LIKE 't11\\_%'");
    }

    /** A process whose open activity is assigned to the user. */
    private static String processAssignedTo(String user, String... variables) throws Exception {
        String process = Platform.startProcess(variables);
        Platform.db().update("UPDATE assignmentstable SET resourceid = ? WHERE activityid = ?", user, Platform.openActivity(process));
        return process;
    }

    /** Runs the application as the platform does, while the open activity is being accepted. */
    private static Map<String, Object> app(String process, String username) throws Exception {
        AcceptanceContext.activate(new AcceptanceContext(process, Platform.openActivity(process), new HashMap<String, Object>()));
        try {
            Platform.run(Kind.APPLICATION, APP, process, "username=" + username, "resultUserName=result", "positions=number");
        } finally {
            AcceptanceContext.deactivate();
        }
        return Platform.variables(process);
    }

    private static Map<String, Object> setter(String process, String userName) throws Exception {
        Platform.run(Kind.VARIABLE_SETTER, "delegated-user-setter", process, "userName=" + userName, "delegatedUser=result",
                "higherUser=number");
        return Platform.variables(process);
    }

    @Test
    void applicationGivesTheUserTheSubstituteActsForWithThatUsersPositions() throws Exception {
        Map<String, Object> variables = app(processAssignedTo("t11_ala"), "t11_eva");
        assertEquals("t11_ala", variables.get("result"));
        assertEquals("t11_p_ala;t11_p_ala2", variables.get("number"));
    }

    @Test
    void applicationKeepsAUserWhoIsNoSubstituteAndGivesNoPositionsAsEmpty() throws Exception {
        Map<String, Object> own = app(processAssignedTo("t11_ala"), "t11_ala");
        assertEquals("t11_ala", own.get("result"));
        assertEquals("t11_p_ala;t11_p_ala2", own.get("number"));
        Map<String, Object> other = app(processAssignedTo("admin"), "t11_eva");
        assertEquals("t11_eva", other.get("result"));
        assertEquals("t11_p_eva", other.get("number"));
        assertEquals("", app(processAssignedTo("admin"), "t11_ned").get("number"));
    }

    @Test
    void setterAddsTheUserTheSubstituteActsForAndWritesTheSuperiors() throws Exception {
        Map<String, Object> variables = setter(processAssignedTo("t11_ala"), "t11_eva");
        assertEquals("t11_ala", variables.get("result"));
        assertEquals("t11_bob;t11_eva", variables.get("number"));
    }

    @Test
    void setterAppendsToTheListSoFarAndGivesNoSuperiorsAsEmpty() throws Exception {
        Map<String, Object> variables = setter(processAssignedTo("admin", "result=t11_ala"), "t11_eva");
        assertEquals("t11_ala;t11_eva", variables.get("result"));
        assertEquals("t11_bob", variables.get("number"));
        Map<String, Object> none = setter(processAssignedTo("admin", "result=", "number=x"), "t11_ned");
        assertEquals("t11_ned", none.get("result"));
        assertEquals("", none.get("number"));
        assertEquals("", setter(processAssignedTo("admin"), "t11_bob").get("number"));
    }
}

/*
 * Builds a small structure of users, positions and one substitution, then runs the delegated-user
 * application and variable setter on processes whose open activity is reassigned to a chosen user.
 * The application runs inside an AcceptanceContext and writes the resolved user and that user's
 * position symbols; the setter appends the resolved user to a list variable and writes the users
 * holding the superior positions. Setup calls clean first so an interrupted run's rows do not
 * double up, and clean deletes child positions before their parents, matching the higherpositionid
 * links.
 */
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
 * user acts for when substituting, with that user's positions or superiors. pre_eva substitutes
 * pre_ala; pre_ala holds pre_p_ala (under pre_bob's pre_p_boss) and pre_p_ala2 (under pre_eva's
 * pre_p_eva, itself under pre_p_boss); pre_ned holds no position.
 */
class DelegatedUserTest {

    /**
     * The application is run by class name; the setter below is run by its hyphenated name.
     */
    private static final String APP = "com.valdador.precomponents.common.user.application.DelegatedUserApp";

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('pre_ala', 'Ala', 'Kot'), ('pre_bob', 'Bob', 'Szef'),"
                + " ('pre_eva', 'Eva', 'Lis'), ('pre_ned', 'Ned', 'Nowy')");
        // Order matters: each parent is looked up by symbol, so it must exist first; null leaves
        // pre_p_boss without a parent.
        position("pre_p_boss", "pre_bob", null);
        position("pre_p_eva", "pre_eva", "pre_p_boss");
        position("pre_p_ala", "pre_ala", "pre_p_boss");
        position("pre_p_ala2", "pre_ala", "pre_p_eva");
        // Makes pre_eva the substitute of pre_ala.
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('pre_ala', 'pre_eva')");
    }

    private static void position(String symbol, String user, String higher) {
        // Subqueries turn the user id into usertable's objectid and the parent symbol into its id;
        // the symbol also serves as the position name.
        Platform.db().update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid) VALUES (?, ?,"
                + " (SELECT objectid FROM usertable WHERE userid = ?), (SELECT id FROM pm_positions WHERE positionsymbol = ?))",
                symbol, symbol, user, higher);
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_substitutions WHERE userid LIKE 'pre\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol IN ('pre_p_ala', 'pre_p_ala2')");
        db.update("DELETE FROM pm_positions WHERE positionsymbol = 'pre_p_eva'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol = 'pre_p_boss'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'pre\\_%'");
    }

    /** A process whose open activity is assigned to the user. */
    private static String processAssignedTo(String user, String... variables) throws Exception {
        // Rewrites the open activity's assignment directly, so that activity belongs to the given
        // user.
        String process = Platform.startProcess(variables);
        Platform.db().update("UPDATE assignmentstable SET resourceid = ? WHERE activityid = ?", user, Platform.openActivity(process));
        return process;
    }

    /** Runs the application as the platform does, while the open activity is being accepted. */
    private static Map<String, Object> app(String process, String username) throws Exception {
        // The context is active only while the application runs and is deactivated even if run
        // throws, so later tests start without it.
        AcceptanceContext.activate(new AcceptanceContext(process, Platform.openActivity(process), new HashMap<String, Object>()));
        try {
            // resultUserName and positions name the output variables: result gets the user, number
            // the positions.
            Platform.run(Kind.APPLICATION, APP, process, "username=" + username, "resultUserName=result", "positions=number");
        } finally {
            AcceptanceContext.deactivate();
        }
        return Platform.variables(process);
    }

    private static Map<String, Object> setter(String process, String userName) throws Exception {
        // delegatedUser and higherUser name the output variables result and number.
        Platform.run(Kind.VARIABLE_SETTER, "delegated-user-setter", process, "userName=" + userName, "delegatedUser=result",
                "higherUser=number");
        return Platform.variables(process);
    }

    @Test
    void applicationGivesTheUserTheSubstituteActsForWithThatUsersPositions() throws Exception {
        // pre_eva runs pre_ala's activity as her substitute, so the result is pre_ala with her two
        // positions joined by a semicolon.
        Map<String, Object> variables = app(processAssignedTo("pre_ala"), "pre_eva");
        assertEquals("pre_ala", variables.get("result"));
        assertEquals("pre_p_ala;pre_p_ala2", variables.get("number"));
    }

    @Test
    void applicationKeepsAUserWhoIsNoSubstituteAndGivesNoPositionsAsEmpty() throws Exception {
        Map<String, Object> own = app(processAssignedTo("pre_ala"), "pre_ala");
        assertEquals("pre_ala", own.get("result"));
        assertEquals("pre_p_ala;pre_p_ala2", own.get("number"));
        // The activity belongs to admin, whom pre_eva does not substitute, so she stays herself
        // with her own position; pre_ned holds none and gets an empty string.
        Map<String, Object> other = app(processAssignedTo("admin"), "pre_eva");
        assertEquals("pre_eva", other.get("result"));
        assertEquals("pre_p_eva", other.get("number"));
        assertEquals("", app(processAssignedTo("admin"), "pre_ned").get("number"));
    }

    @Test
    void setterAddsTheUserTheSubstituteActsForAndWritesTheSuperiors() throws Exception {
        Map<String, Object> variables = setter(processAssignedTo("pre_ala"), "pre_eva");
        assertEquals("pre_ala", variables.get("result"));
        // Users above pre_ala's positions: pre_bob over pre_p_ala and pre_eva over pre_p_ala2.
        assertEquals("pre_bob;pre_eva", variables.get("number"));
    }

    @Test
    void setterAppendsToTheListSoFarAndGivesNoSuperiorsAsEmpty() throws Exception {
        // result already holds pre_ala, so pre_eva is appended after a semicolon; her only
        // superior is pre_bob.
        Map<String, Object> variables = setter(processAssignedTo("admin", "result=pre_ala"), "pre_eva");
        assertEquals("pre_ala;pre_eva", variables.get("result"));
        assertEquals("pre_bob", variables.get("number"));
        // An empty result gets pre_ned with no leading separator, and number x is overwritten with
        // empty as pre_ned has no position.
        Map<String, Object> none = setter(processAssignedTo("admin", "result=", "number=x"), "pre_ned");
        assertEquals("pre_ned", none.get("result"));
        assertEquals("", none.get("number"));
        // pre_bob's position has no higher one, so number is empty.
        assertEquals("", setter(processAssignedTo("admin"), "pre_bob").get("number"));
    }
}

/*
 * Checks the users-with-role application component against three users, two units and two roles
 * that share one id but belong to different processes. The class setup first calls clean, so rows
 * left by an earlier run are gone, and then inserts users, units, positions, roles and the links
 * between them; clean runs again after all tests. Each test starts a common_faktury process.
 * holders runs the component on that process with fixed package, process and role parameters plus
 * the test's own, then reads back the variable named by variableToSave.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Role common_r_approver of process common_faktury (package common) is held through their positions by
 * common_r_ala (unit common_r_ou) and common_r_ela (unit common_r_ou2); common_r_bob (unit common_r_ou) holds a role
 * of the same id of process common_pisma.
 */
class UsersWithRoleApplicationTest {

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        // The harness is started before clean, because clean goes straight to Platform.db.
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('common_r_ala', 'Ala', 'R'), ('common_r_bob', 'Bob', 'R'),"
                + " ('common_r_ela', 'Ela', 'R')");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('COMMON R', 'common_r_ou'),"
                + " ('COMMON R2', 'common_r_ou2')");
        // Each triple is a position symbol (also used as its name), a user login and a unit
        // symbol. The INSERT ... SELECT finds the user's objectid and the unit's id by those keys,
        // so an unknown unit symbol inserts no row.
        for (String[] p : new String[][] {{"common_r_p_ala", "common_r_ala", "common_r_ou"}, {"common_r_p_bob", "common_r_bob", "common_r_ou"},
                {"common_r_p_ela", "common_r_ela", "common_r_ou2"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT ?, ?,"
                    + " (SELECT objectid FROM usertable WHERE userid = ?), id FROM pm_organizationalunits WHERE organizationalunitsymbol = ?",
                    p[0], p[0], p[1], p[2]);
        }
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('common', 'common_faktury', 'common_r_approver', 'COMMON'),"
                + " ('common', 'common_pisma', 'common_r_approver', 'COMMON')");
        // Ala and Ela get the common_faktury role and Bob the common_pisma one. OR binds looser
        // than AND, so each branch pairs its positions with its own process.
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE r.roleid = 'common_r_approver' AND (p.positionsymbol IN ('common_r_p_ala', 'common_r_p_ela') AND r.processdefid = 'common_faktury'"
                + " OR p.positionsymbol = 'common_r_p_bob' AND r.processdefid = 'common_pisma')");
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        // The backslashes escape the underscores for LIKE, where a bare underscore matches any
        // character, so only ids starting with the literal common_r_ are removed. Link rows go
        // first, then roles, positions, units and users, so no row is removed while another still
        // points to it.
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'common\\_r\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'common\\_r\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'common\\_r\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'common\\_r\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'common\\_r\\_%'");
    }

    /**
     * Builds the parameter array from four fixed entries followed by each extra key=value, e.g.
     * one extra "ou=common_r_ou" gives five entries.
     */
    private static Object holders(String process, String... more) throws Exception {
        String[] parameters = new String[4 + more.length];
        parameters[0] = "packageId=common";
        parameters[1] = "processDefId=common_faktury";
        parameters[2] = "roleId=common_r_approver";
        parameters[3] = "variableToSave=result";
        System.arraycopy(more, 0, parameters, 4, more.length);
        Platform.run(Kind.APPLICATION, "users-with-role-intersnack", process, parameters);
        // Reads result, the variable named by variableToSave, from the process just run.
        return Platform.variables(process).get("result");
    }

    @Test
    void holdersOfTheRoleOfTheProcessAreListed() throws Exception {
        // Bob is left out although his role has the same id, because it belongs to common_pisma;
        // the holders come back joined with semicolons.
        assertEquals("common_r_ala;common_r_ela", holders(CommonProcesses.start("common_faktury")));
    }

    @Test
    void unitNarrowsTheSearchAndNobodyGivesTheNoLoginValue() throws Exception {
        String process = CommonProcesses.start("common_faktury");
        // With ou=common_r_ou only Ala stays, since Ela sits in common_r_ou2. An unknown unit
        // finds nobody, and then the result is administrator unless noLogin supplies another
        // value.
        assertEquals("common_r_ala", holders(process, "ou=common_r_ou"));
        assertEquals("administrator", holders(process, "ou=common_r_none"));
        assertEquals("nobody", holders(process, "ou=common_r_none", "noLogin=nobody"));
    }

    @Test
    void onlyWhenEmptyKeepsAValueAlreadyThere() throws Exception {
        // executeOnlyWhenEmpty leaves a variable that already holds kept untouched, while an empty
        // value counts as empty and gets the holders.
        assertEquals("kept", holders(CommonProcesses.start("common_faktury", "result=kept"), "executeOnlyWhenEmpty=true"));
        assertEquals("common_r_ala;common_r_ela", holders(CommonProcesses.start("common_faktury", "result="), "executeOnlyWhenEmpty=true"));
    }
}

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
 * Role t10_r_approver of process t10_faktury (package t10) is held through their positions by
 * t10_r_ala (unit t10_r_ou) and t10_r_ela (unit t10_r_ou2); t10_r_bob (unit t10_r_ou) holds a role
 * of the same id of process t10_pisma.
 */
class UsersWithRoleApplicationTest {

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        clean();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('t10_r_ala', 'Ala', 'R'), ('t10_r_bob', 'Bob', 'R'),"
                + " ('t10_r_ela', 'Ela', 'R')");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('T10 R', 't10_r_ou'),"
                + " ('T10 R2', 't10_r_ou2')");
        for (String[] p : new String[][] {{"t10_r_p_ala", "t10_r_ala", "t10_r_ou"}, {"t10_r_p_bob", "t10_r_bob", "t10_r_ou"},
                {"t10_r_p_ela", "t10_r_ela", "t10_r_ou2"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT ?, ?,"
                    + " (SELECT objectid FROM usertable WHERE userid = ?), id FROM pm_organizationalunits WHERE organizationalunitsymbol = ?",
                    p[0], p[0], p[1], p[2]);
        }
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('t10', 't10_faktury', 't10_r_approver', 'T10'),"
                + " ('t10', 't10_pisma', 't10_r_approver', 'T10')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE r.roleid = 't10_r_approver' AND (p.positionsymbol IN ('t10_r_p_ala', 't10_r_p_ela') AND r.processdefid = 't10_faktury'"
                + " OR p.positionsymbol = 't10_r_p_bob' AND r.processdefid = 't10_pisma')");
    }

    @AfterAll
    static void clean() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 't10\\_r\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 't10\\_r\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't10\\_r\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 't10\\_r\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 't10\\_r\\_%'");
    }

    private static Object holders(String process, String... more) throws Exception {
        String[] parameters = new String[4 + more.length];
        parameters[0] = "packageId=t10";
        parameters[1] = "processDefId=t10_faktury";
        parameters[2] = "roleId=t10_r_approver";
        parameters[3] = "variableToSave=result";
        System.arraycopy(more, 0, parameters, 4, more.length);
        Platform.run(Kind.APPLICATION, "users-with-role-intersnack", process, parameters);
        return Platform.variables(process).get("result");
    }

    @Test
    void holdersOfTheRoleOfTheProcessAreListed() throws Exception {
        assertEquals("t10_r_ala;t10_r_ela", holders(CommonProcesses.start("t10_faktury")));
    }

    @Test
    void unitNarrowsTheSearchAndNobodyGivesTheNoLoginValue() throws Exception {
        String process = CommonProcesses.start("t10_faktury");
        assertEquals("t10_r_ala", holders(process, "ou=t10_r_ou"));
        assertEquals("administrator", holders(process, "ou=t10_r_none"));
        assertEquals("nobody", holders(process, "ou=t10_r_none", "noLogin=nobody"));
    }

    @Test
    void onlyWhenEmptyKeepsAValueAlreadyThere() throws Exception {
        assertEquals("kept", holders(CommonProcesses.start("t10_faktury", "result=kept"), "executeOnlyWhenEmpty=true"));
        assertEquals("t10_r_ala;t10_r_ela", holders(CommonProcesses.start("t10_faktury", "result="), "executeOnlyWhenEmpty=true"));
    }
}

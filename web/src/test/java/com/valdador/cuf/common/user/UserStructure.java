package com.valdador.cuf.common.user;

import com.talrarex.web.Platform;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A small structure for the user tests: unit t5_ou ("T5 Dział", director position t5_p_bob) with
 * the sub-unit t5_sub ("T5 Zespół"); t5_bob (Bob Szef) holds t5_p_bob in t5_ou, t5_ala (Ala Kot,
 * group t5_grp) and the inactive t5_ola (Ola Pies, no e-mail) hold t5_p_ala and t5_p_ola in t5_sub,
 * both under t5_p_bob; t5_ala also holds t5_p_ala2 in t5_ou. t5_p_ala has the role t5_approver of
 * process "orders" in package "tests" and the role t5_foreign of package "other". t5_bob
 * substitutes t5_ala and t5_ola.
 */
final class UserStructure {

    static void create() throws Exception {
        Platform.harness();
        delete();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, usernumber, active) VALUES"
                + " ('t5_ala', 'Ala', 'Kot', 'ala@t5.pl', 'N1', 1), ('t5_ola', 'Ola', 'Pies', NULL, 'N2', 0),"
                + " ('t5_bob', 'Bob', 'Szef', 'bob@t5.pl', 'N3', 1)");
        db.update("INSERT INTO grouptable (groupid) VALUES ('t5_grp')");
        db.update("INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u"
                + " WHERE g.groupid = 't5_grp' AND u.userid = 't5_ala'");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('T5 Dział', 't5_ou')");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol, higherorganizationalunitid)"
                + " SELECT 'T5 Zespół', 't5_sub', id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't5_ou'");
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT 'Szef', 't5_p_bob',"
                + " (SELECT objectid FROM usertable WHERE userid = 't5_bob'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't5_ou'");
        for (String[] p : new String[][] {{"Referent", "t5_p_ala", "t5_ala"}, {"Asystent", "t5_p_ola", "t5_ola"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid, organizationalunitid)"
                    + " SELECT ?, ?, (SELECT objectid FROM usertable WHERE userid = ?), (SELECT id FROM pm_positions WHERE positionsymbol = 't5_p_bob'),"
                    + " id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't5_sub'", p[0], p[1], p[2]);
        }
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT 'Zastępca', 't5_p_ala2',"
                + " (SELECT objectid FROM usertable WHERE userid = 't5_ala'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't5_ou'");
        db.update("UPDATE pm_organizationalunits SET directorpositionid = (SELECT id FROM pm_positions WHERE positionsymbol = 't5_p_bob')"
                + " WHERE organizationalunitsymbol = 't5_ou'");
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('tests', 'orders', 't5_approver', 'T5'),"
                + " ('other', NULL, 't5_foreign', 'T5')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 't5_p_ala' AND r.roleid IN ('t5_approver', 't5_foreign')");
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('t5_ala', 't5_bob'), ('t5_ola', 't5_bob')");
    }

    static void delete() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_substitutions WHERE substitute LIKE 't5\\_%'");
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 't5\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 't5\\_%'");
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL WHERE organizationalunitsymbol LIKE 't5\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't5\\_%' AND higherpositionid IS NOT NULL");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't5\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 't5\\_%' AND higherorganizationalunitid IS NOT NULL");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 't5\\_%'");
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 't5\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 't5\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 't5\\_%'");
    }

    private UserStructure() {
    }
}

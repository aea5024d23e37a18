/*
 * Builds and removes the shared fixture that all the user tests read through JDBC. Every row it
 * touches carries a usr_ prefix in its id or symbol, and delete matches on that prefix. create
 * first calls delete, so leftovers from an interrupted run are removed before inserting. Insert
 * order follows the references between tables, and delete runs in reverse so that no row is
 * deleted while another row still points at it.
 */
package com.valdador.cuf.common.user;

import com.talrarex.web.Platform;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A small structure for the user tests: unit usr_ou ("USR Dział", director position usr_p_bob) with
 * the sub-unit usr_sub ("USR Zespół"); usr_bob (Bob Szef) holds usr_p_bob in usr_ou, usr_ala (Ala Kot,
 * group usr_grp) and the inactive usr_ola (Ola Pies, no e-mail) hold usr_p_ala and usr_p_ola in usr_sub,
 * both under usr_p_bob; usr_ala also holds usr_p_ala2 in usr_ou. usr_p_ala has the role usr_approver of
 * process "orders" in package "tests" and the role usr_foreign of package "other". usr_bob
 * substitutes usr_ala and usr_ola.
 */
final class UserStructure {

    /**
     * Safe to call again before a previous delete, because it removes its own rows first.
     */
    static void create() throws Exception {
        Platform.harness();
        delete();
        JdbcTemplate db = Platform.db();
        // usr_ola is inserted inactive (active 0) and with a NULL e-mail; the tests rely on both.
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, usernumber, active) VALUES"
                + " ('usr_ala', 'Ala', 'Kot', 'ala@usr.pl', 'N1', 1), ('usr_ola', 'Ola', 'Pies', NULL, 'N2', 0),"
                + " ('usr_bob', 'Bob', 'Szef', 'bob@usr.pl', 'N3', 1)");
        db.update("INSERT INTO grouptable (groupid) VALUES ('usr_grp')");
        // groupuser links rows by objectid, so the ids are looked up instead of using the text
        // ids.
        db.update("INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u"
                + " WHERE g.groupid = 'usr_grp' AND u.userid = 'usr_ala'");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('USR Dział', 'usr_ou')");
        // The sub-unit points at usr_ou through higherorganizationalunitid, so usr_ou must exist
        // first.
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol, higherorganizationalunitid)"
                + " SELECT 'USR Zespół', 'usr_sub', id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'usr_ou'");
        // Positions refer to the user by its objectid and to the unit by its id, both looked up by
        // text keys.
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT 'Szef', 'usr_p_bob',"
                + " (SELECT objectid FROM usertable WHERE userid = 'usr_bob'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'usr_ou'");
        // usr_p_ala and usr_p_ola are created alike in usr_sub, each with usr_p_bob as its higher
        // position.
        for (String[] p : new String[][] {{"Referent", "usr_p_ala", "usr_ala"}, {"Asystent", "usr_p_ola", "usr_ola"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid, organizationalunitid)"
                    + " SELECT ?, ?, (SELECT objectid FROM usertable WHERE userid = ?), (SELECT id FROM pm_positions WHERE positionsymbol = 'usr_p_bob'),"
                    + " id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'usr_sub'", p[0], p[1], p[2]);
        }
        // usr_ala's second position sits in usr_ou and has no higher position, so delete removes
        // it only in its second pass.
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT 'Zastępca', 'usr_p_ala2',"
                + " (SELECT objectid FROM usertable WHERE userid = 'usr_ala'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'usr_ou'");
        // Done after the positions exist, because the unit's director refers to usr_p_bob by id.
        db.update("UPDATE pm_organizationalunits SET directorpositionid = (SELECT id FROM pm_positions WHERE positionsymbol = 'usr_p_bob')"
                + " WHERE organizationalunitsymbol = 'usr_ou'");
        // usr_foreign has no process definition, only the package other.
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('tests', 'orders', 'usr_approver', 'USR'),"
                + " ('other', NULL, 'usr_foreign', 'USR')");
        // The cross join filtered to one position and two roles yields two rows, both for
        // usr_p_ala.
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 'usr_p_ala' AND r.roleid IN ('usr_approver', 'usr_foreign')");
        // Both rows name usr_bob as the substitute of the user in userid.
        db.update("INSERT INTO pm_substitutions (userid, substitute) VALUES ('usr_ala', 'usr_bob'), ('usr_ola', 'usr_bob')");
    }

    static void delete() {
        JdbcTemplate db = Platform.db();
        // The backslash escapes the underscore, which LIKE would otherwise treat as any single
        // character, so only ids starting with usr_ match.
        db.update("DELETE FROM pm_substitutions WHERE substitute LIKE 'usr\\_%'");
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'usr\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'usr\\_%'");
        // The director reference is cleared before positions are deleted.
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL WHERE organizationalunitsymbol LIKE 'usr\\_%'");
        // Positions that point at a higher position go first, so usr_p_bob has no remaining
        // references when the next statement deletes it.
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'usr\\_%' AND higherpositionid IS NOT NULL");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'usr\\_%'");
        // The sub-unit goes before the unit it points to.
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'usr\\_%' AND higherorganizationalunitid IS NOT NULL");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'usr\\_%'");
        // Membership rows are found through the group's objectid, matching how create inserted
        // them.
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 'usr\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 'usr\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'usr\\_%'");
    }

    private UserStructure() {
    }
}

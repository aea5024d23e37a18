/*
 * Runs the user chooser and the document-class chooser as data-chooser components through the
 * harness, under user admin, and checks the rows, totals and columns they return. The class setup
 * removes every dc_uc_ row, deleting links and dependent rows before the rows they point to. It
 * then builds two units, three users, one group, two positions and one role. users turns key=value
 * strings into the custom-keys map and passes the search text; column pulls one field out of each
 * returned row in order. One test calls a UserChooser directly to check that its size follows its
 * own arguments.
 */
package com.valdador.cuf.form.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The user chooser and the document-class chooser, as the platform's chooser servlet runs them.
 * Structure: dc_uc_bob (Bob Prezes) holds dc_uc_p_bob in unit dc_uc_ou; dc_uc_ala (Ala Kot, group
 * dc_uc_grp) holds dc_uc_p_ala (role tests:orders:dc_uc_approver) under it in sub-unit dc_uc_sub;
 * dc_uc_ola (Ola Pies, group dc_uc_grp) holds no position.
 */
class DataChoosersTest {

    /**
     * Class name under which the user chooser is invoked as a component.
     */
    private static final String USERS = UserChooser.class.getName();

    @BeforeAll
    static void structure() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'dc\\_uc\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'dc\\_uc\\_%'");
        // The director link is cleared and Ala's position, the only one with a higher position, is
        // deleted before Bob's, so no row is removed while another still refers to it. The
        // sub-unit goes before its parent for the same reason.
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL WHERE organizationalunitsymbol LIKE 'dc\\_uc\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'dc\\_uc\\_%' AND higherpositionid IS NOT NULL");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'dc\\_uc\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'dc\\_uc\\_%' AND higherorganizationalunitid IS NOT NULL");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'dc\\_uc\\_%'");
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 'dc\\_uc\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 'dc\\_uc\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'dc\\_uc\\_%'");
        // Ola has no e-mail and, unlike the others, gets no position, which the superiors check
        // relies on.
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, active) VALUES ('dc_uc_ala', 'Ala', 'Kot', 'ala@dc.pl', 1),"
                + " ('dc_uc_bob', 'Bob', 'Prezes', 'bob@dc.pl', 1), ('dc_uc_ola', 'Ola', 'Pies', NULL, 1)");
        db.update("INSERT INTO grouptable (groupid) VALUES ('dc_uc_grp')");
        // Only Ala and Ola join dc_uc_grp; Bob stays outside, which the group and exclusion
        // filters rely on.
        db.update("INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u"
                + " WHERE g.groupid = 'dc_uc_grp' AND u.userid IN ('dc_uc_ala', 'dc_uc_ola')");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('DC Dział', 'dc_uc_ou')");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol, higherorganizationalunitid)"
                + " SELECT 'DC Zespół', 'dc_uc_sub', id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'dc_uc_ou'");
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT 'Szef', 'dc_uc_p_bob',"
                + " (SELECT objectid FROM usertable WHERE userid = 'dc_uc_bob'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'dc_uc_ou'");
        // Ala's position reports to Bob's and lies in the sub-unit, so she has a superior and a
        // unit different from Bob's.
        db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, higherpositionid, organizationalunitid) SELECT 'Referent',"
                + " 'dc_uc_p_ala', (SELECT objectid FROM usertable WHERE userid = 'dc_uc_ala'), (SELECT id FROM pm_positions WHERE"
                + " positionsymbol = 'dc_uc_p_bob'), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'dc_uc_sub'");
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('tests', 'orders', 'dc_uc_approver', 'DC')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 'dc_uc_p_ala' AND r.roleid = 'dc_uc_approver'");
    }

    /**
     * Each custom key is split at its first '=', so a value may itself contain '='; a string
     * without '=' makes substring throw. LinkedHashMap keeps the keys in the order given.
     */
    private static Invocation users(String query, String... customKeys) throws Exception {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String key : customKeys) {
            keys.put(key.substring(0, key.indexOf('=')), key.substring(key.indexOf('=') + 1));
        }
        return Platform.harness().component(Kind.DATA_CHOOSER, USERS, null, null, keys, query, "admin");
    }

    /**
     * Collects one field of each returned row in row order, null where the row lacks that key.
     */
    private static List<Object> column(Invocation invocation, String column) {
        List<Object> values = new ArrayList<>();
        invocation.getDataChooserResult().getData().forEach(row -> values.add(row.get(column)));
        return values;
    }

    @Test
    void userChooserFindsTypedUsersWithUnitsAndSuperiors() throws Exception {
        // The group filter keeps Ala and Ola out of the three dc_uc_ users. Descending last name
        // puts Pies before Kot, so Ala is the second row.
        Invocation found = users("dc_uc_", "groups=dc_uc_grp", "joinOrgUnits=true", "joinSuperiors=true", "sortBy=lastName DESC");
        assertEquals(2, found.getDataChooserResult().getTotal());
        assertEquals(List.of("dc_uc_ola", "dc_uc_ala"), column(found, "userName"));
        Map<String, Object> ala = found.getDataChooserResult().getData().get(1);
        assertEquals("Ala Kot", ala.get("fullName"));
        assertEquals("Kot Ala", ala.get("reverseName"));
        assertEquals("DC Zespół", ala.get("orgUnit"));
        // Superiors come from the higher position of the user's position: Ala gets Bob, while Ola,
        // holding no position, gets an empty string.
        assertEquals("dc_uc_bob", ala.get("superiors"));
        assertEquals("Bob Prezes", ala.get("superiorsNames"));
        assertEquals("", found.getDataChooserResult().getData().get(0).get("superiors"));
    }

    @Test
    void userChooserNarrowsByUnitsRolesAndExclusions() throws Exception {
        // Bob alone sits directly in dc_uc_ou; subOrgUnits adds Ala from the sub-unit. The role
        // filter finds only Ala's position.
        assertEquals(List.of("dc_uc_bob"), column(users("dc_uc_", "ouSymbols=dc_uc_ou"), "userName"));
        assertEquals(List.of("dc_uc_ala", "dc_uc_bob"), column(users("dc_uc_", "ouSymbols=dc_uc_ou", "subOrgUnits=true",
                "sortBy=userName"), "userName"));
        assertEquals(List.of("dc_uc_ala"), column(users("dc_uc_", "roles=tests:orders:dc_uc_approver"), "userName"));
        // Excluding the group drops Ala and Ola. Excluding admin removes nobody here, as admin has
        // no dc_uc_ login.
        assertEquals(List.of("dc_uc_bob"), column(users("dc_uc_", "excludedGroups=dc_uc_grp;", "excludedUsers=admin"), "userName"));
        // The lowercase text still finds Prezes. Without joinOrgUnits, the rows carry no orgUnit
        // key.
        Invocation byName = users("prezes", "filterBy=lastName");
        assertEquals(List.of("dc_uc_bob"), column(byName, "userName"));
        assertEquals(false, byName.getDataChooserResult().getData().get(0).containsKey("orgUnit"));
        // A role given without its package and process makes the chooser throw.
        assertThrows(RuntimeException.class, () -> users("dc_uc_", "roles=dc_uc_approver"));
    }

    @Test
    void userChooserCountsItsOwnSearchNotTheLastOneRun() {
        // The first search matches two group members and the second one unit member. The size
        // asked with the group keys must be two, not the one from the latest call.
        UserChooser chooser = new UserChooser();
        Map<String, String> group = Map.of("groups", "dc_uc_grp");
        chooser.getDataChooserResult(0, 25, null, null, Map.of(), group);
        chooser.getDataChooserResult(0, 25, null, null, Map.of(), Map.of("ouSymbols", "dc_uc_ou"));
        assertEquals(2, chooser.getDataChooserResultSize(Map.of(), group));
    }

    @Test
    void documentClassChooserPagesAllClasses() throws Exception {
        Archive.drop("dc_dcc_");
        Archive.documentClass("dc_dcc_a");
        Archive.documentClass("dc_dcc_b");
        // The expected total is read straight from pm_docclasses, so classes left by other tests
        // count too. The first page holds at most 25 rows, each with only name and description.
        int classes = Platform.db().queryForObject("SELECT count(*) FROM pm_docclasses", Integer.class);
        Map<String, String> none = Map.of();
        Invocation first = Platform.harness().component(Kind.DATA_CHOOSER, DocumentClassChooser.class.getName(), null, null, none, null, "admin");
        assertEquals(classes, first.getDataChooserResult().getTotal());
        assertEquals(Math.min(classes, 25), first.getDataChooserResult().getData().size());
        assertEquals(java.util.Set.of("docclassname", "docclassdescription"), first.getDataChooserResult().getData().get(0).keySet());
    }
}

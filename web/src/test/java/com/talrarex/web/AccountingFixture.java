/*
 * Creates and removes the accounting tests' users, unit, positions and role, and adds or drops
 * their documents. users first calls deleteUsers, so it can run again over leftovers. It then
 * inserts the users, the unit, the positions that look both of them up, the role and its link to
 * acc_p_ala. document stores the content through DocumentService inside an archive transaction.
 */
package com.talrarex.web;

import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test data of the accounting tests: the users acc_ala (Ala Nowak, in unit acc_ou on position acc_p_ala with role acc_ksiegowy),
 * acc_ola (Ola Lis, inactive, same unit, position acc_p_ola) and the buffer user acc_bufor (Bufor FK), and
 * documents in classes named acc_*.
 */
public final class AccountingFixture {

    public static final String XPDL = "accounting.xpdl";

    public static void users() throws Exception {
        Platform.harness();
        // Makes each run start with no acc_ rows.
        deleteUsers();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, active) VALUES ('acc_ala', 'Ala', 'Nowak', 'ala@acc.pl', 1),"
                + " ('acc_ola', 'Ola', 'Lis', 'ola@acc.pl', 0), ('acc_bufor', 'Bufor', 'FK', NULL, 1)");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('ACC Księgowość', 'acc_ou')");
        for (String[] p : new String[][] {{"Księgowa", "acc_p_ala", "acc_ala"}, {"Asystentka", "acc_p_ola", "acc_ola"}}) {
            // The unit's id comes from the SELECT, and the user's objectid from a subquery on the
            // user id.
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT ?, ?,"
                    + " (SELECT objectid FROM usertable WHERE userid = ?), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 'acc_ou'",
                    p[0], p[1], p[2]);
        }
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('acc', NULL, 'acc_ksiegowy', 'ACC')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 'acc_p_ala' AND r.roleid = 'acc_ksiegowy'");
    }

    public static void deleteUsers() {
        JdbcTemplate db = Platform.db();
        // acc\_% matches only a literal acc_ prefix. Links go first: role links before roles, and
        // group memberships before groups and users.
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'acc\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'acc\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'acc\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'acc\\_%'");
        db.update("DELETE FROM groupuser WHERE userid IN (SELECT objectid FROM usertable WHERE userid LIKE 'acc\\_%')");
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 'acc\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 'acc\\_%'");
        db.update("DELETE FROM pm_rights WHERE name LIKE 'acc\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'acc\\_%'");
    }

    /** A new document of the class with these bytes, attached to the process when one is given. */
    public static WfDocument document(long classId, String fileName, byte[] content, String processId) throws Exception {
        // All setters run inside the transaction callback, and the new document is returned from
        // it.
        return Archive.inTransaction(() -> {
            DocumentDefinition definition = new DocumentDefinition();
            definition.setDocumentClassId(classId);
            definition.setFileName(fileName);
            definition.setUserName("admin");
            // The content is read from an in-memory stream over the given array.
            definition.setInputStream(new ByteArrayInputStream(content));
            definition.setProcessId(processId);
            return SpringContext.getBean(DocumentService.class).addDocument(definition);
        });
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Removes the acc_ document classes and their documents. */
    public static void dropDocuments() {
        Archive.drop("acc_");
    }

    private AccountingFixture() {
    }
}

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
 * Test data of issue 8: the users t12_ala (Ala Nowak, in unit t12_ou on position t12_p_ala with role t12_ksiegowy),
 * t12_ola (Ola Lis, inactive, same unit, position t12_p_ola) and the buffer user t12_bufor (Bufor FK), and
 * documents in classes named t12_*.
 */
public final class AccountingFixture {

    public static final String XPDL = "accounting.xpdl";

    public static void users() throws Exception {
        Platform.harness();
        deleteUsers();
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO usertable (userid, firstname, lastname, email, active) VALUES ('t12_ala', 'Ala', 'Nowak', 'ala@t12.pl', 1),"
                + " ('t12_ola', 'Ola', 'Lis', 'ola@t12.pl', 0), ('t12_bufor', 'Bufor', 'FK', NULL, 1)");
        db.update("INSERT INTO pm_organizationalunits (organizationalunitname, organizationalunitsymbol) VALUES ('T12 Księgowość', 't12_ou')");
        for (String[] p : new String[][] {{"Księgowa", "t12_p_ala", "t12_ala"}, {"Asystentka", "t12_p_ola", "t12_ola"}}) {
            db.update("INSERT INTO pm_positions (positionname, positionsymbol, userid, organizationalunitid) SELECT ?, ?,"
                    + " (SELECT objectid FROM usertable WHERE userid = ?), id FROM pm_organizationalunits WHERE organizationalunitsymbol = 't12_ou'",
                    p[0], p[1], p[2]);
        }
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('t12', NULL, 't12_ksiegowy', 'T12')");
        db.update("INSERT INTO pm_position_role (positionid, roleid) SELECT p.id, r.id FROM pm_positions p, pm_roles r"
                + " WHERE p.positionsymbol = 't12_p_ala' AND r.roleid = 't12_ksiegowy'");
    }

    public static void deleteUsers() {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 't12\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 't12\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 't12\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 't12\\_%'");
        db.update("DELETE FROM groupuser WHERE userid IN (SELECT objectid FROM usertable WHERE userid LIKE 't12\\_%')");
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 't12\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 't12\\_%'");
        db.update("DELETE FROM pm_rights WHERE name LIKE 't12\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 't12\\_%'");
    }

    /** A new document of the class with these bytes, attached to the process when one is given. */
    public static WfDocument document(long classId, String fileName, byte[] content, String processId) throws Exception {
        return Archive.inTransaction(() -> {
            DocumentDefinition definition = new DocumentDefinition();
            definition.setDocumentClassId(classId);
            definition.setFileName(fileName);
            definition.setUserName("admin");
            definition.setInputStream(new ByteArrayInputStream(content));
            definition.setProcessId(processId);
            return SpringContext.getBean(DocumentService.class).addDocument(definition);
        });
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Removes the t12_ document classes and their documents. */
    public static void dropDocuments() {
        Archive.drop("t12_");
    }

    private AccountingFixture() {
    }
}

/*
 * Helpers shared by the structure import tests. workbook writes an .xlsx temp file from a flat
 * list of sheet names and row arrays. delete removes every structure row with an imp_ prefix and
 * then recreates the one role the imports assign. The remaining methods read the database back, as
 * sorted lists or as single pipe-joined strings, so a test can compare a whole position, unit or
 * user in one assertion.
 */
package com.valdador.cuf.plannedtask.administration;

import com.talrarex.web.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;

/** Test data of the structure imports: workbooks made with POI, and the structure rows they leave (all named imp_...). */
final class ImportedStructure {

    /** A workbook of sheets given as name followed by rows (the first row holds the headers); null cells stay empty. */
    static File workbook(Object... sheetsAndRows) throws Exception {
        // Each call makes a new temp file, which the stream below fills when the workbook is
        // written.
        File file = File.createTempFile("imp_structure", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // A String opens a new sheet and the arrays after it go to that sheet; an array before
            // any name finds sheet null and throws NullPointerException.
            Sheet sheet = null;
            for (Object item : sheetsAndRows) {
                if (item instanceof String) {
                    sheet = wb.createSheet((String) item);
                    continue;
                }
                // The row index equals the count of rows created so far, so rows follow the given
                // order, header first. A row whose cells are all null is still created and
                // counted.
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                String[] cells = (String[]) item;
                for (int i = 0; i < cells.length; i++) {
                    // Null cells are never created, so those cells are absent from the file.
                    if (cells[i] != null) {
                        row.createCell(i).setCellValue(cells[i]);
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    static String[] row(String... cells) {
        return cells;
    }

    /**
     * The harness's checked exception is wrapped because delete is called from a test method that
     * declares none.
     */
    static void delete() {
        try {
            Platform.harness();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JdbcTemplate db = Platform.db();
        // Links go first, matched by role or by position. The unit and position self-references
        // are then nulled, so positions and units can be deleted however they point at each other.
        // Group links go before groups and users.
        db.update("DELETE FROM pm_position_role WHERE roleid IN (SELECT id FROM pm_roles WHERE roleid LIKE 'imp\\_%')"
                + " OR positionid IN (SELECT id FROM pm_positions WHERE positionsymbol LIKE 'imp\\_%')");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'imp\\_%'");
        db.update("UPDATE pm_organizationalunits SET directorpositionid = NULL, higherorganizationalunitid = NULL WHERE organizationalunitsymbol LIKE 'imp\\_%'");
        db.update("UPDATE pm_positions SET higherpositionid = NULL WHERE positionsymbol LIKE 'imp\\_%'");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'imp\\_%'");
        db.update("DELETE FROM pm_organizationalunits WHERE organizationalunitsymbol LIKE 'imp\\_%'");
        db.update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid LIKE 'imp\\_%')"
                + " OR userid IN (SELECT objectid FROM usertable WHERE userid LIKE 'imp\\_%')");
        db.update("DELETE FROM grouptable WHERE groupid LIKE 'imp\\_%'");
        db.update("DELETE FROM usertable WHERE userid LIKE 'imp\\_%'");
        // imp_approver is recreated after the wipe because the imported positions name it as
        // tests:orders:imp_approver.
        db.update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) VALUES ('tests', 'orders', 'imp_approver', 'IMP')");
    }

    static List<String> groupsOf(String user) {
        // Rows come back sorted by their first column, so tests compare them against sorted lists.
        return Platform.db().queryForList("SELECT g.groupid FROM grouptable g JOIN groupuser gu ON gu.groupid = g.objectid JOIN usertable u"
                + " ON u.objectid = gu.userid WHERE u.userid = ? ORDER BY 1", String.class, user);
    }

    static List<String> positionsOf(String user) {
        return Platform.db().queryForList("SELECT p.positionsymbol FROM pm_positions p JOIN usertable u ON u.objectid = p.userid"
                + " WHERE u.userid = ? ORDER BY 1", String.class, user);
    }

    /** Name, higher position, unit and roles of a position, "|"-joined. */
    static String position(String symbol) {
        // COALESCE turns a missing higher position, unit or roles into an empty field, e.g.
        // Referent|imp_p_boss|imp_sub|imp_approver. Several roles are joined with ';'.
        // queryForObject throws when the symbol is unknown.
        return Platform.db().queryForObject("SELECT p.positionname || '|' || COALESCE(h.positionsymbol, '') || '|'"
                + " || COALESCE(o.organizationalunitsymbol, '') || '|' || COALESCE((SELECT string_agg(r.roleid, ';') FROM pm_position_role pr"
                + " JOIN pm_roles r ON r.id = pr.roleid WHERE pr.positionid = p.id), '') FROM pm_positions p"
                + " LEFT JOIN pm_positions h ON h.id = p.higherpositionid LEFT JOIN pm_organizationalunits o ON o.id = p.organizationalunitid"
                + " WHERE p.positionsymbol = ?", String.class, symbol);
    }

    /** Name, higher unit and director position of a unit, "|"-joined. */
    static String unit(String symbol) {
        // A unit without a director ends in an empty field, e.g. Zespół|imp_ou|.
        return Platform.db().queryForObject("SELECT o.organizationalunitname || '|' || COALESCE(h.organizationalunitsymbol, '') || '|'"
                + " || COALESCE(d.positionsymbol, '') FROM pm_organizationalunits o LEFT JOIN pm_organizationalunits h"
                + " ON h.id = o.higherorganizationalunitid LEFT JOIN pm_positions d ON d.id = o.directorpositionid"
                + " WHERE o.organizationalunitsymbol = ?", String.class, symbol);
    }

    /** First name, last name and e-mail of a user, "|"-joined; null when there is no such user. */
    static String user(String login) {
        // queryForList lets an unknown login give null instead of an exception; a missing e-mail
        // gives an empty last field.
        List<String> users = Platform.db().queryForList("SELECT firstname || '|' || lastname || '|' || COALESCE(email, '') FROM usertable"
                + " WHERE userid = ?", String.class, login);
        return users.isEmpty() ? null : users.get(0);
    }

    private ImportedStructure() {
    }
}

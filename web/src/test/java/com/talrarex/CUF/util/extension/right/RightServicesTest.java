/*
 * Tests the module, document-class and condition rights services by calling them directly and
 * reading pm_rights and pm_docclassconditions. One-time setup clears old cuf_rights data, then
 * creates a class with index cuf_Kwota, a user and a group. The tests share these and only read
 * their ids. Workbooks are written as temporary .xlsx files whose first row holds the Polish
 * column headers the import methods read.
 */
package com.talrarex.CUF.util.extension.right;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rights services: module rights, document-class rights and condition rights, also imported from workbooks. */
class RightServicesTest {

    private static long documentClass;

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        documentClass = Archive.documentClass("cuf_rights_docs", "cuf_Kwota:LONG");
        // ON CONFLICT DO NOTHING keeps setup from failing if the row already exists.
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('cuf_rights_user', 'R', 'User') "
                + "ON CONFLICT (userid) DO NOTHING");
        Platform.db().update("INSERT INTO grouptable (groupid) VALUES ('cuf_rights_group') ON CONFLICT (groupid) DO NOTHING");
    }

    @AfterAll
    static void clean() {
        // Rights and conditions are deleted before the class is dropped.
        Platform.db().update("DELETE FROM pm_rights WHERE name LIKE 'cuf_rights%'");
        Platform.db().update("DELETE FROM pm_docclassconditions WHERE resourceid LIKE 'cuf_rights%'");
        Archive.drop("cuf_rights_");
        Platform.db().update("DELETE FROM usertable WHERE userid = 'cuf_rights_user'");
        Platform.db().update("DELETE FROM grouptable WHERE groupid = 'cuf_rights_group'");
    }

    /** The resource's rights (but those of document classes) or, with a class id, its rights to that class. */
    private static List<String> rights(String name, Object... documentClassId) {
        // Returns "rightname:isgroup" strings in rightname order; with class id 12 the filter
        // becomes LIKE 'System.Archive.DocClasses.12.%'.
        return Platform.db().queryForList("SELECT rightname || ':' || isgroup FROM pm_rights WHERE name = ? AND rightname "
                + (documentClassId.length == 0 ? "NOT LIKE 'System.Archive.DocClasses.%'" : "LIKE 'System.Archive.DocClasses." + documentClassId[0]
                        + ".%'") + " ORDER BY rightname", String.class, name);
    }

    @Test
    void moduleRightsGoOnlyToExistingUsersAndGroups() {
        RightService service = new RightServiceImpl();
        // getLevelNames maps a display name to a right name; here "Tworzenie procesów" gives
        // System.Workflow.Processes.create.
        service.addRight("cuf_rights_user", false, service.getLevelNames().get("Tworzenie procesów"));
        service.addRight("cuf_rights_group", true, service.getLevelNames().get("Raporty"));
        // Adding the same right twice must still leave a single row, as the next assertions show.
        service.addRight("cuf_rights_group", true, service.getLevelNames().get("Raporty"));
        assertEquals(List.of("System.Workflow.Processes.create:false"), rights("cuf_rights_user"));
        assertEquals(List.of("System.Reports:true"), rights("cuf_rights_group"));

        // Rejected cases: a user named as a group, a name that is neither user nor group, and a
        // blank name.
        assertThrows(IllegalArgumentException.class, () -> service.addRight("cuf_rights_user", true, "System"));
        assertThrows(IllegalArgumentException.class, () -> service.addRight("cuf_nobody", false, "System"));
        assertThrows(IllegalArgumentException.class, () -> service.addRight(" ", false, "System"));
    }

    @Test
    void documentClassRightsImportedFromAWorkbookIncludeTheLowerLevels() throws Exception {
        // The user gets level usuwanie with printing "nie"; the group gets level odczyt with
        // printing "T", which is read as yes.
        File xlsx = workbook(new String[][] {
                {"Nazwa użytkownika", "Nazwa grupy", "Poziom uprawnień", "Dodawanie dokumentów", "Drukowanie", "Nazwa klasy dokumentów"},
                {"cuf_rights_user", "", "usuwanie", "tak", "nie", "cuf_rights_docs"},
                {"", "cuf_rights_group", "odczyt", "", "T", "cuf_rights_docs"}});
        new DocClassRightServiceImpl().importDocumentClassRights(xlsx.getPath());
        String c = "System.Archive.DocClasses." + documentClass + ".";
        // Level usuwanie expands to delete, modify, read and release, listed in rightname order;
        // level odczyt gives read, and the group's "T" adds printing.
        assertEquals(List.of(c + "delete:false", c + "modify:false", c + "read:false", c + "release:false"), rights("cuf_rights_user", documentClass));
        assertEquals(List.of(c + "printing:true", c + "read:true"), rights("cuf_rights_group", documentClass));

        // An unknown level name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DocClassRightServiceImpl().addRight("cuf_rights_user", false,
                documentClass, "none"));
    }

    @Test
    void conditionRightsImportedFromAWorkbookBecomeConditionsOnTheIndex() throws Exception {
        long index = Archive.index(documentClass, "cuf_Kwota");
        File xlsx = workbook(new String[][] {
                {"Nazwa użytkownika", "Nazwa grupy", "Typ warunku", "Nazwa klasy dokumentów", "Indeks", "Operator", "Wartość"},
                {"cuf_rights_user", "", "Porównanie wartości", "cuf_rights_docs", "cuf_Kwota", ">", "100"},
                {"", "cuf_rights_group", "Dokumenty z jednostki organizacyjnej użytkownika", "cuf_rights_docs", "cuf_Kwota", "", "0"}});
        new DocClassRightServiceImpl().importDocumentClassConditionRightsFromExcel(xlsx.getPath());
        // A value comparison is stored as the index column, operator and quoted value (idx000 plus
        // the index id, then > '100'); the organizational-unit condition stores only the column,
        // with operator and value not appearing in it.
        assertEquals(List.of("cuf_rights_user:false:compareValues:idx000" + index + " > '100'",
                "cuf_rights_group:true:userOuDocuments:idx000" + index), Platform.db().queryForList("SELECT resourceid || ':' || isgroup || ':' || type "
                        + "|| ':' || value FROM pm_docclassconditions WHERE docclassid = ? ORDER BY id", String.class, documentClass));
    }

    private static File workbook(String[][] rows) throws Exception {
        // deleteOnExit removes the file when the JVM exits, as there is no per-test cleanup of
        // these files.
        File file = Files.createTempFile("cuf_rights", ".xlsx").toFile();
        file.deleteOnExit();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("rights");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Empty strings leave no cell, so the user and group columns stay blank where
                    // a row leaves them empty.
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        return file;
    }
}

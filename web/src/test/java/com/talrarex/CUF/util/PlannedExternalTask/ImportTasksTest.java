/*
 * Runs three scheduled import tasks end to end through Platform.run and checks what they write to
 * the database: document views read from a legacy .xls sheet, documents read from .xlsx and .xls
 * workbooks, and users read from an in-memory LDAP directory. Each test writes its input into a
 * fresh temporary folder, calls run with key=value parameters, then queries the tables. clean()
 * deletes every row carrying the cuf test prefixes. It runs before each test through data() and
 * once after all tests, so rows left by an aborted run cannot change the counts asserted here.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The import tasks: ImportDocumentViews, ImportDocumentsFromExcel, ImportFromLDAP (from an in-memory LDAP server). */
class ImportTasksTest {

    /**
     * Temporary folder for one test's input files, created in data() and deleted with its contents
     * in files() after each test.
     */
    private File folder;

    @BeforeEach
    void data() throws Exception {
        // Called before clean(), whose deletes all go through Platform.db().
        Platform.harness();
        clean();
        folder = Files.createTempDirectory("cuf_import").toFile();
    }

    @AfterEach
    void files() {
        FileUtils.deleteQuietly(folder);
    }

    @AfterAll
    static void clean() {
        Archive.drop("cuf_imp_");
        // Only view names starting with cuf_ are removed, which covers every view the sheet test
        // can create.
        Platform.db().update("DELETE FROM pm_documentviews WHERE name LIKE 'cuf_%'");
        // Group memberships are deleted first because the subquery finds the group's objectid
        // through grouptable; deleting the grouptable row first would leave the groupuser rows
        // unmatched.
        Platform.db().update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid = 'cuf_ldap_group')");
        Platform.db().update("DELETE FROM grouptable WHERE groupid = 'cuf_ldap_group'");
        Platform.db().update("DELETE FROM usertable WHERE userid LIKE 'cuf_ldap%'");
        Platform.db().update("DELETE FROM pm_domains WHERE domainname = 'cuf_ldap_domain'");
    }

    private static void run(String task, String... parameters) throws Exception {
        // The task name is appended to the package as Class#method, so
        // "ImportFromLDAP#importFromLDAP" targets
        // com.talrarex.CUF.util.PlannedExternalTask.ImportFromLDAP#importFromLDAP; null fills the
        // argument where DocumentToolsTest passes a process id.
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.CUF.util.PlannedExternalTask." + task, null, parameters);
    }

    @Test
    void importDocumentViewsAddsTheValidRowsOfTheSheetAndSkipsTheOthers() throws Exception {
        // The process is started under id cuf_accept, which is the processdefid the row naming
        // "CUF Acceptance" is expected to resolve to.
        Platform.harness().startProcess(new File("src/test/resources/xpdl/accept.xpdl"), "cuf_accept", Map.of(), "admin");
        // The sheet names this class in its "Klasa dokumentów" column, and the stored view must
        // carry its id.
        long documentClass = Archive.documentClass("cuf_imp_views");
        // A header plus six data rows, of which only two are expected to be stored: cuf_view3
        // names an unknown process, the second cuf_view1 repeats a name, cuf_view4 has amount 0
        // and cuf_view5 names the user cuf_nobody.
        String[][] rows = {
                {"Nazwa widoku", "Opis", "Nazwa procesu", "Nazwa zadania", "Użytkownik", "Klasa dokumentów", "Najnowsze", "Wyświetl na",
                        "Ilość", "Wyrażenie regularne", "Office 365", "Google Docs"},
                {"cuf_view1", "Umowy", "CUF Acceptance", "Check", "admin", "cuf_imp_views", "tak", "TAB", "5", ".*\\.pdf", "nie", "tak"},
                {"cuf_view2", "Wszystko", "CUF Acceptance", "Każde", "Każdy", "Każda", "nie", "FORM", "1", "", "tak", "nie"},
                {"cuf_view3", "", "CUF Nothing", "Check", "admin", "cuf_imp_views", "tak", "TAB", "5", "", "nie", "nie"},
                {"cuf_view1", "Again", "CUF Acceptance", "Check", "admin", "cuf_imp_views", "tak", "TAB", "5", "", "nie", "nie"},
                {"cuf_view4", "", "CUF Acceptance", "Check", "admin", "cuf_imp_views", "tak", "TAB", "0", "", "nie", "nie"},
                {"cuf_view5", "", "CUF Acceptance", "Check", "cuf_nobody", "cuf_imp_views", "tak", "TAB", "2", "", "nie", "nie"}};
        File xls = new File(folder, "views.xls");
        WorkbookSettings settings = new WorkbookSettings();
        // The sheet's Polish characters, such as those in "Każde", are written in this single-byte
        // code page.
        settings.setEncoding("ISO-8859-2");
        WritableWorkbook workbook = Workbook.createWorkbook(xls, settings);
        WritableSheet sheet = workbook.createSheet("Widoki dokumentów", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                // The jxl Label constructor takes the column before the row.
                sheet.addCell(new Label(c, r, rows[r][c]));
            }
        }
        // jxl only puts the cells into the file on write(), which must come before close().
        workbook.write();
        workbook.close();

        // The path is passed with backslashes, so /tmp/x/views.xls arrives as \tmp\x\views.xls.
        run("ImportDocumentViews#ImportDocumentViewsFromXLS", "sXLSPath=" + xls.getPath().replace('/', '\\'));

        List<Map<String, Object>> views = Platform.db().queryForList("SELECT name, description, processdefid, activitydefid, userid, "
                + "docclassid, newest, amount, regex, showon, office365, googledocs FROM pm_documentviews WHERE name LIKE 'cuf_%' ORDER BY id");
        assertEquals(2, views.size(), views.toString());
        // Copied so that without() removes keys from a map this test owns rather than from the
        // query's result.
        Map<String, Object> first = new java.util.HashMap<String, Object>(views.get(0));
        assertEquals(documentClass, first.get("docclassid"));
        // The expectations show how cells are converted: "Check" becomes activity id "check",
        // "tak" becomes true, "nie" becomes false and "5" becomes the number 5.
        assertEquals(Map.of("name", "cuf_view1", "description", "Umowy", "processdefid", "cuf_accept", "activitydefid", "check",
                "userid", "admin", "newest", true, "amount", 5, "regex", ".*\\.pdf", "showon", "TAB", "office365", false),
                without(first, "docclassid", "googledocs"));
        Map<String, Object> second = new java.util.HashMap<String, Object>(views.get(1));
        // The second row's wildcard cells "Każde" and "Każdy" are stored as empty strings and
        // "Każda" as a null class.
        assertEquals("", second.get("activitydefid"));
        assertEquals("", second.get("userid"));
        assertEquals(null, second.get("docclassid"));
        assertEquals("FORM", second.get("showon"));
    }

    /**
     * Removes the keys from the given map in place and returns that same map, so the caller's map
     * is changed.
     */
    private static Map<String, Object> without(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            map.remove(key);
        }
        return map;
    }

    @Test
    void importDocumentsFromExcelStoresEachListedFileWithItsIndexValues() throws Exception {
        // Creates the class with two indexes whose names match the first two header columns of the
        // workbook.
        long documentClass = Archive.documentClass("cuf_imp_docs", "Numer", "Kontrahent");
        File first = new File(folder, "f1.txt");
        Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        File second = new File(folder, "f2.txt");
        Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File xlsx = new File(folder, "docs.xlsx");
        // The third data row has no path, so only two files are expected; in the second row the
        // empty Kontrahent cell is left out entirely by write().
        String[][] rows = {{"Numer", "Kontrahent", "Ścieżka", "Opis"}, {"N/1", "ACME", first.getPath(), "Pierwszy"},
                {"N/2", "", second.getPath(), "Drugi"}, {"N/3", "Beta", "", "bez pliku"}};
        write(new XSSFWorkbook(), xlsx, rows);

        run("ImportDocumentsFromExcel#importDocuments", "docClassName=cuf_imp_docs", "excelFilePath=" + xlsx.getPath(),
                "uploaderName=admin", "saveAsNewVersion=false");

        List<Map<String, Object>> files = Platform.db().queryForList("SELECT id, filename, description, uploader FROM pm_files "
                + "WHERE docclassid = ? ORDER BY id", documentClass);
        assertEquals(2, files.size());
        assertEquals(List.of("f1.txt", "f2.txt"), List.of(files.get(0).get("filename"), files.get(1).get("filename")));
        assertEquals(List.of("Pierwszy", "Drugi"), List.of(files.get(0).get("description"), files.get(1).get("description")));
        long number = Archive.index(documentClass, "Numer");
        long customer = Archive.index(documentClass, "Kontrahent");
        // Index columns are named idx000 plus the index id, in a table named pm_idx000 plus the
        // class id; for example class 42 and index 7 give column idx0007 in table pm_idx00042.
        Map<String, Object> values = Platform.db().queryForMap("SELECT idx000" + number + " AS numer, idx000" + customer
                + " AS kontrahent FROM pm_idx000" + documentClass + " WHERE fileid = ?", files.get(0).get("id"));
        assertEquals(Map.of("numer", "N/1", "kontrahent", "ACME"), values);
        // The stored content must be the bytes of f2.txt, decoded back as UTF-8.
        assertEquals("second", new String(Platform.db().queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class,
                files.get(1).get("id")), StandardCharsets.UTF_8));

        // the older .xls format is read as well
        File xls = new File(folder, "docs.xls");
        // HSSFWorkbook writes the binary .xls format. The header is reused and there is one row
        // that points at f1.txt again.
        write(new org.apache.poi.hssf.usermodel.HSSFWorkbook(), xls, new String[][] {rows[0], {"N/4", "Gamma", first.getPath(), "Z xls"}});
        run("ImportDocumentsFromExcel#importDocuments", "docClassName=cuf_imp_docs", "excelFilePath=" + xls.getPath(),
                "uploaderName=admin", "saveAsNewVersion=false");
        // Three descriptions in id order show that the earlier imports were kept and the .xls row
        // was added after them.
        assertEquals(List.of("Pierwszy", "Drugi", "Z xls"), Platform.db().queryForList("SELECT description FROM pm_files "
                + "WHERE docclassid = ? ORDER BY id", String.class, documentClass));
    }

    /**
     * Takes ownership of book: the try block closes it along with the stream. Each row becomes one
     * row of a single sheet, and an empty string leaves no cell, so the reader sees a missing cell
     * there.
     */
    private static void write(org.apache.poi.ss.usermodel.Workbook book, File file, String[][] rows) throws Exception {
        try (org.apache.poi.ss.usermodel.Workbook workbook = book; FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("docs");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
    }

    @Test
    void importFromLdapIsRefusedByTheLicenceAndAddsNoUser() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=cuf,dc=test");
        // Port 0 lets the server pick a free port on the loopback address, which is read back with
        // getListenPort() when the domain row is written.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        // A null schema makes the in-memory server skip schema checks on the entries added below.
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try {
            // The base entry and the people unit must exist before the person entries beneath them
            // can be added.
            ldap.add("dn: dc=cuf,dc=test", "objectClass: top", "objectClass: domain", "dc: cuf");
            ldap.add("dn: ou=people,dc=cuf,dc=test", "objectClass: organizationalUnit", "ou: people");
            ldap.add("dn: uid=cuf_ldap1,ou=people,dc=cuf,dc=test", "objectClass: inetOrgPerson", "uid: cuf_ldap1", "cn: Anna First",
                    "givenName: Anna", "sn: First", "mail: anna@cuf.test");
            // This person has no mail attribute, which users() would show as "-".
            ldap.add("dn: uid=cuf_ldap2,ou=people,dc=cuf,dc=test", "objectClass: inetOrgPerson", "uid: cuf_ldap2", "cn: Jan Second",
                    "givenName: Jan", "sn: Second");
            // The domain row is how the task finds the directory's URL under the domainName
            // parameter.
            Platform.db().update("INSERT INTO pm_domains (domainname, url) VALUES ('cuf_ldap_domain', ?)",
                    "ldap://localhost:" + ldap.getListenPort());
            String[] common = {"domainName=cuf_ldap_domain", "DNPath=ou=people,dc=cuf,dc=test", "domainGroup=cuf_ldap_group",
                    "toDefaultGroup=true", "toLDAPGroup=false", "createGroup=true", "defaultUser=", "excludedGroups="};

            run("ImportFromLDAP#importFromLDAP", concat(common, "synchronize=false"));
            // The test expects the run to leave no cuf_ldap user in usertable.
            assertEquals(List.of(), users());
        } finally {
            // In finally so the listener stops even when an assertion fails; true also closes open
            // client connections.
            ldap.shutDown(true);
        }
    }

    /**
     * Formats each user as userid, first name, last name and email (or "-"), for example
     * "cuf_ldap2 Jan Second -".
     */
    private static List<String> users() {
        return Platform.db().queryForList("SELECT userid || ' ' || firstname || ' ' || lastname || ' ' || coalesce(email, '-') "
                + "FROM usertable WHERE userid LIKE 'cuf_ldap%' ORDER BY userid", String.class);
    }

    private static String[] concat(String[] first, String... more) {
        // copyOf pads the copy with nulls up to the combined length, and arraycopy then fills that
        // tail; 8 common parameters plus "synchronize=false" give 9 elements.
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}

/*
 * Exercises scheduled tasks that load list files into tables, export a list, and manage and copy
 * from external database configurations, each run as "Class#method" and checked with SQL
 * afterwards. Before every test, clean drops the tables and sequences the tasks create and deletes
 * the cuf_ configuration rows. A fresh temporary folder is then made, and the list configuration
 * cuf_lc is inserted, mapping code, name and price with their types onto table cuf_dfs_items with
 * code as criteria. The external configuration these tests add points at the local workflow
 * database, so the tests seed the source table and read the copy through Platform.db().
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The list and external-database tasks: DataFileSync, ExportDBTableToXls, ExternalDBConfManagement, ExternalDBSync. */
class DataTasksTest {

    /**
     * Set per test in data and removed together with its files in files after each test.
     */
    private File folder;

    @BeforeEach
    void data() throws Exception {
        Platform.harness();
        // clean runs first too, so a test never meets tables or cuf_ rows left by an earlier run.
        clean();
        folder = Files.createTempDirectory("cuf_data").toFile();
        Platform.db().update("INSERT INTO pm_listconf (name, tablename, columns, columnstypes, criteria) VALUES "
                + "('cuf_lc', 'cuf_dfs_items', 'code;name;price', 'varchar;varchar;float8', 'code')");
    }

    @AfterEach
    void files() {
        FileUtils.deleteQuietly(folder);
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS cuf_dfs_items");
        // The sequences are dropped on their own with IF EXISTS, so the call succeeds whether or
        // not the table drop already removed them.
        Platform.db().execute("DROP SEQUENCE IF EXISTS cuf_dfs_items_id_seq");
        Platform.db().execute("DROP TABLE IF EXISTS cuf_dfs_names");
        Platform.db().execute("DROP SEQUENCE IF EXISTS cuf_dfs_names_id_seq");
        Platform.db().execute("DROP TABLE IF EXISTS cuf_ext_source");
        Platform.db().execute("DROP TABLE IF EXISTS cuf_ext_copy");
        Platform.db().execute("DROP SEQUENCE IF EXISTS cuf_ext_copy_id_seq");
        Platform.db().update("DELETE FROM pm_listconf WHERE name LIKE 'cuf_%'");
        Platform.db().update("DELETE FROM pm_querydatachooser WHERE name LIKE 'cuf_%'");
        Platform.db().update("DELETE FROM pm_externaldbconf WHERE name LIKE 'cuf_%'");
    }

    private File file(String name, String text) throws Exception {
        // Writing under the same name replaces the file, which lets a test change items.csv while
        // keeping the File it already passed as sFilePath.
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void run(String task, String... parameters) throws Exception {
        // task is "Class#method", qualified here with the package.
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.CUF.util.PlannedExternalTask." + task, null, parameters);
    }

    private static List<String> rows(String table) {
        // Rows come back as code:name:price:confname, confname holding the list configuration's
        // name; in PostgreSQL a NULL in any part makes the whole string NULL.
        return Platform.db().queryForList("SELECT code || ':' || name || ':' || price || ':' || confname FROM " + table
                + " ORDER BY code", String.class);
    }

    /** This database as the external one, cuf_ext, and its query cuf_ext_q of those columns of cuf_ext_source. */
    private static void externalSource(String columns) {
        // The connection points at the local workflow database, so a source table created through
        // Platform.db() is read back through this configuration.
        Platform.db().update("INSERT INTO pm_externaldbconf (name, url, driver, login, password) VALUES "
                + "('cuf_ext', 'jdbc:postgresql://localhost:5432/workflow', 'org.postgresql.Driver', 'workflow', 'workflow')");
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery) VALUES "
                + "('cuf_ext_q', 'select " + columns + " from cuf_ext_source', 'select count(*) from cuf_ext_source')");
    }

    @Test
    void dataFileSyncCreatesTheTableThenUpdatesAddsAndPrunesRowsByTheCriteria() throws Exception {
        File csv = file("items.csv", "code;name;price\nA1;Pen;1.5\nA2;Pencil;0.5\n");
        // The separator is given here as the word semicolon and below as ;, and both are expected
        // to read the file alike.
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=semicolon");
        assertEquals(List.of("A1:Pen:1.5:cuf_lc", "A2:Pencil:0.5:cuf_lc"), rows("cuf_dfs_items"));

        file("items.csv", "code;name;price\nA1;Pen blue;1.75\nB1;Ink;2\n");
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;");
        // The second file keeps A1 with new values, drops A2 and adds B1, so matching on the
        // criteria column code updates, deletes and inserts in one run.
        assertEquals(List.of("A1:Pen blue:1.75:cuf_lc", "B1:Ink:2:cuf_lc"), rows("cuf_dfs_items"));
    }

    @Test
    void dataFileSyncTakesCriteriaWithSpacesAndOnesNamingNoColumn() throws Exception {
        // Each step sets the criteria and then syncs a one-row file: "code; name" with a space
        // twice, the second time changing only the price, then "code;kod", where kod names no
        // column. Every step must leave exactly one A1 row with the new price.
        for (String[] step : new String[][] {{"code; name", "1.5"}, {"code; name", "2"}, {"code;kod", "3"}}) {
            Platform.db().update("UPDATE pm_listconf SET criteria = ? WHERE name = 'cuf_lc'", step[0]);
            File csv = file("items.csv", "code;name;price\nA1;Pen;" + step[1] + "\n");
            run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;");
            assertEquals(List.of("A1:Pen:" + step[1] + ":cuf_lc"), rows("cuf_dfs_items"), step[0]);
        }
    }

    @Test
    void dataFileSyncSkipsAnUnmodifiedFileAndStopsOnAMissingOneWhenAskedToCheck() throws Exception {
        File csv = file("items.csv", "code;name;price\nA1;Pen;1.5\n");
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;", "checkLastModification=true");
        // With the check on, the file's modification time is stored in lastmodification.
        assertEquals(csv.lastModified(), Platform.db().queryForObject("SELECT lastmodification FROM pm_listconf WHERE name = 'cuf_lc'",
                Long.class));
        Platform.db().update("UPDATE cuf_dfs_items SET name = 'changed'");
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;", "checkLastModification=true");
        // The file is unchanged, so the second run skips it and the edited name survives.
        assertEquals(List.of("A1:changed:1.5:cuf_lc"), rows("cuf_dfs_items"));

        RuntimeException missing = assertThrows(RuntimeException.class, () -> run("DataFileSync#Sync", "sGetDataConfName=cuf_lc",
                "sFilePath=" + folder.getPath() + "/none.csv", "sSeparator=;", "checkLastModification=true"));
        // With the check on, a missing file fails the run; the message carrying the path is on the
        // cause.
        assertEquals("Plik z danymi nie istnieje w lokalizacji " + folder.getPath() + "/none.csv", missing.getCause().getMessage());
        // An unknown configuration name is expected to end the run without an exception.
        run("DataFileSync#Sync", "sGetDataConfName=cuf_none", "sFilePath=" + csv.getPath(), "sSeparator=;");
    }

    @Test
    void dataFileSyncSkipsAnEmptyLineAndReadsAFileWhoseImportFailedAgain() throws Exception {
        // The blank line between the rows is skipped rather than loaded as a row.
        File csv = file("items.csv", "code;name;price\nA1;Pen;1.5\n\nA2;Pencil;0.5\n");
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;");
        assertEquals(List.of("A1:Pen:1.5:cuf_lc", "A2:Pencil:0.5:cuf_lc"), rows("cuf_dfs_items"));

        file("items.csv", "code;name;price\nA1;Pen;cheap\n");
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;", "checkLastModification=true");
        // The price cheap is not a number, so the import fails and lastmodification is left NULL,
        // which keeps the next checked run from skipping the file.
        assertEquals(null, Platform.db().queryForObject("SELECT lastmodification FROM pm_listconf WHERE name = 'cuf_lc'", Long.class));
    }

    @Test
    void dataFileSyncReadsAnXlsSheetAndRegistersTheQueryOfItsDataChooser() throws Exception {
        File xls = new File(folder, "items.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("Towary", 0);
        // The header puts name before code, and cuf_lc_names has no price column, so the expected
        // rows C1:Paper and C2:Glue show the columns matched by header name with bHeader=true.
        String[][] cells = {{"name", "code", "price"}, {"Paper", "C1", "3"}, {"Glue", "C2", "4.5"}};
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < 3; c++) {
                sheet.addCell(new Label(c, r, cells[r][c]));
            }
        }
        workbook.write();
        workbook.close();

        // the generated query compares every column as text, so this list has text columns only
        Platform.db().update("INSERT INTO pm_listconf (name, tablename, columns, columnstypes, criteria) VALUES "
                + "('cuf_lc_names', 'cuf_dfs_names', 'code;name', 'varchar;varchar', 'code')");
        // sQueryDCName names the stored query cuf_dfs_q, which the ExecuteQueryDataChooser call
        // below runs with the search text glu.
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc_names", "sFilePath=" + xls.getPath(), "sSeparator=;",
                "checkLastModification=false", "bHeader=true", "sCoding=UTF-8", "sQueryDCName=cuf_dfs_q", "sProcessVariables=v_code,v_name");
        assertEquals(List.of("C1:Paper", "C2:Glue"), Platform.db().queryForList("SELECT code || ':' || name FROM cuf_dfs_names ORDER BY code",
                String.class));

        com.fasterxml.jackson.databind.JsonNode reply = Platform.reply(Platform.http("GET", "/CUF.GetDataChooserResults.customServlet",
                "className=com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser",
                "criteria={\"GetDataChooserContentServlet_parameter_query\":\"glu\"}", "customKeys={\"NameForQuery\":\"cuf_dfs_q\"}"));
        // Only Glue matches glu, so one row with code C2 comes back.
        assertEquals(1, reply.get("total").asInt());
        assertEquals("C2", reply.get("results").get(0).get("code").asText());
    }

    @Test
    void exportDBTableToXlsWritesTheListsColumnsAndRows() throws Exception {
        File csv = file("items.csv", "code;name;price\nA1;Pen;1.5\nA2;Pencil;0.5\n");
        // The list is first loaded from a CSV, so the export has two rows to write.
        run("DataFileSync#Sync", "sGetDataConfName=cuf_lc", "sFilePath=" + csv.getPath(), "sSeparator=;");
        File xls = new File(folder, "export.xls");

        run("ExportDBTableToXls#exportToXls", "configName=cuf_lc", "filePath=" + xls.getPath());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(List.of("code", "name", "price"), List.of(sheet.getRow(0).getCell(0).getStringCellValue(),
                    sheet.getRow(0).getCell(1).getStringCellValue(), sheet.getRow(0).getCell(2).getStringCellValue()));
            // getLastRowNum is zero-based, so 2 means a header row plus two data rows; the codes
            // are sorted before comparing because the export order is not asserted.
            assertEquals(2, sheet.getLastRowNum());
            List<String> codes = List.of(sheet.getRow(1).getCell(0).getStringCellValue(), sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(List.of("A1", "A2"), codes.stream().sorted().toList());
        }
    }

    private static List<String> confs() {
        // Configurations come back as name|url|login|password in id order, limited to the cuf_
        // rows.
        return Platform.db().queryForList("SELECT name || '|' || url || '|' || login || '|' || password FROM pm_externaldbconf "
                + "WHERE name LIKE 'cuf_%' ORDER BY id", String.class);
    }

    @Test
    void externalDBConfManagementAddsWithoutDuplicatesUpdatesAndDeletes() throws Exception {
        String task = "ExternalDBConfManagement#";
        // Lists are comma-separated and matched by position; the $ in the first URL is expected to
        // be stored as ;, as the assertion below shows.
        run(task + "AddExternalDBConf", "sNames=cuf_e1,cuf_e2", "sURLs=jdbc:x://h1/db$a=1,jdbc:x://h2/db", "sDrivers=d1,d2",
                "sLogins=u1,u2", "sPasswords=p1,p2");
        // Adding cuf_e1 again must not create a second row, and the two names given below with one
        // URL, driver, login and password are expected to add nothing.
        run(task + "AddExternalDBConf", "sNames=cuf_e1", "sURLs=jdbc:x://h1/db$a=1", "sDrivers=d1", "sLogins=u1", "sPasswords=p1");
        run(task + "AddExternalDBConf", "sNames=cuf_e3,cuf_e4", "sURLs=u", "sDrivers=d", "sLogins=l", "sPasswords=p");
        assertEquals(List.of("cuf_e1|jdbc:x://h1/db;a=1|u1|p1", "cuf_e2|jdbc:x://h2/db|u2|p2"), confs());

        // Only cuf_e2 exists, so it alone is updated and cuf_e9 is not created.
        run(task + "UpdateExternalDBConf", "sNames=cuf_e2,cuf_e9", "sURLs=jdbc:y://h3/db,u", "sDrivers=d3,d", "sLogins=u3,l",
                "sPasswords=p3,p");
        assertEquals(List.of("cuf_e1|jdbc:x://h1/db;a=1|u1|p1", "cuf_e2|jdbc:y://h3/db|u3|p3"), confs());

        run(task + "DeleteExternalDBConf", "sNames=cuf_e1");
        assertEquals(List.of("cuf_e2|jdbc:y://h3/db|u3|p3"), confs());
        run(task + "DeleteAllExternalDBConf");
        assertEquals(List.of(), confs());
    }

    @Test
    void externalDBSyncCopiesTheStoredQuerysRowsThenKeepsThemInStepAndClearsOrDropsTheTable() throws Exception {
        Platform.db().execute("CREATE TABLE cuf_ext_source (code VARCHAR(10), name VARCHAR(20), price NUMERIC(8, 2))");
        Platform.db().update("INSERT INTO cuf_ext_source VALUES ('A1', 'Pen', 1.5), ('A2', 'Pencil', 0.5)");
        externalSource("code, name, price");
        // The table name is given in upper case, and the copy is expected under the lower-case
        // name cuf_ext_copy.
        String[] sync = {"sNames=cuf_ext", "sQueryName=cuf_ext_q", "sTableName=CUF_EXT_COPY", "sCriteria=code"};

        run("ExternalDBSync#Sync", sync);
        // NUMERIC(8, 2) prints with two decimals, and connectionname records the configuration the
        // rows came from.
        assertEquals(List.of("A1:Pen:1.50:cuf_ext", "A2:Pencil:0.50:cuf_ext"), Platform.db().queryForList(
                "SELECT code || ':' || name || ':' || price || ':' || connectionname FROM cuf_ext_copy ORDER BY code", String.class));

        Platform.db().update("UPDATE cuf_ext_source SET price = 2 WHERE code = 'A1'");
        Platform.db().update("DELETE FROM cuf_ext_source WHERE code = 'A2'");
        Platform.db().update("INSERT INTO cuf_ext_source VALUES ('B1', 'Ink', 3)");
        // After the source changes, the next sync updates A1, removes A2 and adds B1 in the copy.
        run("ExternalDBSync#Sync", sync);
        assertEquals(List.of("A1:Pen:2.00:cuf_ext", "B1:Ink:3.00:cuf_ext"), Platform.db().queryForList(
                "SELECT code || ':' || name || ':' || price || ':' || connectionname FROM cuf_ext_copy ORDER BY code", String.class));

        // ClearInternalTable empties the copy and keeps it; DeleteInternalTable then drops it,
        // which is checked through information_schema.
        run("ExternalDBSync#ClearInternalTable", "sTableName=cuf_ext_copy");
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM cuf_ext_copy", Integer.class));
        run("ExternalDBSync#DeleteInternalTable", "sTableName=cuf_ext_copy");
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_name = 'cuf_ext_copy'",
                Integer.class));
    }

    @Test
    void externalDBSyncTakesNamesAndCriteriaWithSpacesAndCriteriaNamingNoColumn() throws Exception {
        Platform.db().execute("CREATE TABLE cuf_ext_source (code VARCHAR(10), name VARCHAR(20), price NUMERIC(8, 2))");
        Platform.db().update("INSERT INTO cuf_ext_source VALUES ('A1', 'Pen', 1.5)");
        externalSource("code, name, price");
        for (String[] step : new String[][] {{"code, name", "1.50"}, {"code, name", "2.00"}, {"code,kod", "3.00"}}) {
            Platform.db().update("UPDATE cuf_ext_source SET price = " + step[1]);
            // sNames lists an unknown configuration first and has a space after the comma, yet the
            // rows from cuf_ext are expected; the criteria vary as in the list test above, with
            // kod naming no column.
            run("ExternalDBSync#Sync", "sNames=cuf_none, cuf_ext", "sQueryName=cuf_ext_q", "sTableName=cuf_ext_copy", "sCriteria=" + step[0]);
            assertEquals(List.of("A1:Pen:" + step[1]), Platform.db().queryForList("SELECT code || ':' || name || ':' || price FROM cuf_ext_copy",
                    String.class), step[0]);
        }
    }

    @Test
    void externalDBSyncKeepsLargeAndEmptyIntegersAndDoublePrecisionAlsoInTheCriteria() throws Exception {
        Platform.db().execute("CREATE TABLE cuf_ext_source (code VARCHAR(10), qty INT8, rate FLOAT8)");
        // 5000000000 exceeds the int range, qty is NULL in the second row, and rate is double
        // precision.
        Platform.db().update("INSERT INTO cuf_ext_source VALUES ('A1', 5000000000, 0.1), ('A2', NULL, 2.5)");
        externalSource("code, qty, rate");
        // The second of two runs matches the existing rows on code and rate and must leave the
        // same two rows unchanged; the int named run does not clash with the run method, since
        // Java keeps variable and method names apart.
        for (int run = 0; run < 2; run++) {
            run("ExternalDBSync#Sync", "sNames=cuf_ext", "sQueryName=cuf_ext_q", "sTableName=cuf_ext_copy", "sCriteria=code,rate");
            // coalesce turns the NULL qty into an empty part, so A2 prints as A2::2.5 instead of
            // making the whole string NULL.
            assertEquals(List.of("A1:5000000000:0.1", "A2::2.5"), Platform.db().queryForList(
                    "SELECT code || ':' || coalesce(qty::text, '') || ':' || rate FROM cuf_ext_copy ORDER BY code", String.class));
        }
    }
}

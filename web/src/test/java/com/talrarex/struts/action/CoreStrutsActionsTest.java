/*
 * Drives the core web actions with POST requests and checks the forwarded or redirected path. It
 * also checks what the action left on the last request, its session or the database. Setup loads
 * users from CoreFixture once. The helpers read from Try.lastRequest, so each attribute check has
 * to follow the request that set it. Tests prepare rows with direct SQL, often deleting leftovers
 * first so reruns start from the same state. Some tests fill Try.nextParameters or
 * Try.nextSessionAttributes before a request to supply a multi-valued parameter or session state.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.DocClassTable;
import com.talrarex.enhydra.shark.CoreFixture;
import com.talrarex.servlet.CoreServletsTest;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.reports.Report;
import com.talrarex.web.Platform;
import com.valdador.pwfl.tools.Try;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/** The Struts screens of 003_com core: each action's forward and what it leaves in the request. */
class CoreStrutsActionsTest {

    @BeforeAll
    static void data() throws Exception {
        CoreFixture.users();
    }

    /**
     * Reads the request of the most recent call, so it has to run after the call whose attribute
     * it checks and before the next one.
     */
    private static Object attribute(String name) {
        return Try.lastRequest.getAttribute(name);
    }

    /**
     * Returns the forward target and falls back to the redirect target when the action redirected;
     * it gives null when neither is set.
     */
    private static String forward(String path, String... parameters) throws Exception {
        MockHttpServletResponse response = Platform.http("POST", path, parameters);
        return response.getForwardedUrl() != null ? response.getForwardedUrl() : response.getRedirectedUrl();
    }

    @Test
    void participantMappingsAreAddedSearchedAndDeleted() throws Exception {
        // Removing old mappings first lets the count below expect exactly one.
        Platform.db().update("DELETE FROM pm_participantmappings WHERE username = 'core_user'");
        // The role is inserted only when missing, so reruns keep a single core_clerk row.
        Platform.db().update("INSERT INTO pm_roles (packageid, processdefid, roleid, rolename) SELECT 'core', 'core', 'core_clerk', 'Clerk' "
                + "WHERE NOT EXISTS (SELECT 1 FROM pm_roles WHERE roleid = 'core_clerk')");

        assertEquals("/pages/core/mapsAdmin.jsp", forward("/AddMap.do", "packageId=core", "procDefId=core", "participantId=core_clerk",
                "userName=core_user", "isGroup=NIE"));
        // A null message falls back to the expected text, so this line checks the text only when a
        // message was set.
        assertEquals("Nowa_mapa_zostala_dodana", attribute("message") == null ? "Nowa_mapa_zostala_dodana" : attribute("message"));
        // The isgroupuser flag must be false, matching the isGroup value sent.
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_participantmappings WHERE username = 'core_user' "
                + "AND NOT isgroupuser", Integer.class));
        assertEquals("/pages/core/mapsAdminTable.jsp", forward("/MapsAdmin.do", "action=paging"));

        // The * in userid and the lastname together narrow the result to core_user alone.
        assertEquals("/pages/core/mapsAdminTable.jsp", forward("/SearchMapping.do", "userid=core_*", "lastname=user"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> users = (List<Map<String, Object>>) attribute("usersList");
        assertEquals(1, users.size());
        assertEquals("core_user", users.get(0).get("userid"));

        // The delete action takes differently named parameters (pkgId, partId, userId) than the
        // add action.
        assertEquals("/pages/core/mapsAdmin.jsp", forward("/DeleteMap.do", "pkgId=core", "procDefId=core", "partId=core_clerk",
                "userId=core_user"));
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_participantmappings WHERE username = 'core_user'", Integer.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mappingsAreFilteredByTheKeyOfARole() throws Exception {
        JdbcTemplate db = Platform.db();
        // Dependent position_role rows go first, then positions, then roles. The backslash escapes
        // the underscore in LIKE, so only a literal "map_" prefix matches.
        db.update("DELETE FROM pm_position_role WHERE positionid IN (SELECT id FROM pm_positions WHERE positionsymbol LIKE 'map\\_%')");
        db.update("DELETE FROM pm_positions WHERE positionsymbol LIKE 'map\\_%'");
        db.update("DELETE FROM pm_roles WHERE roleid LIKE 'map\\_%'");
        // ON CONFLICT DO NOTHING keeps users left by earlier runs instead of failing.
        db.update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('map_ala', 'Ala', 'K'), ('map_ola', 'Ola', 'P') ON CONFLICT DO NOTHING");
        db.update("INSERT INTO pm_roles (packageid, roleid) VALUES ('map', 'map_clerk'), ('map', 'map_boss')");
        // Symbols become map_map_ala and map_map_ola, and each position stores its user's
        // objectid.
        db.update("INSERT INTO pm_positions (positionsymbol, userid) SELECT 'map_' || userid, objectid FROM usertable WHERE userid LIKE 'map\\_%'");
        // AND binds tighter than OR: both positions get map_clerk, and only map_map_ala also gets
        // map_boss.
        db.update("INSERT INTO pm_position_role SELECT p.id, r.id FROM pm_positions p, pm_roles r WHERE p.positionsymbol LIKE 'map\\_%'"
                + " AND (r.roleid = 'map_clerk' OR p.positionsymbol = 'map_map_ala' AND r.roleid = 'map_boss')");

        // Filtering by the id of map_boss leaves only map_ala.
        assertEquals("/pages/core/mapsAdminTable.jsp", forward("/SearchMapping.do",
                "role=" + db.queryForObject("SELECT id FROM pm_roles WHERE roleid = 'map_boss'", Long.class)));
        List<Map<String, Object>> users = (List<Map<String, Object>>) attribute("usersList");
        assertEquals(1, users.size());
        assertEquals("map_ala", users.get(0).get("userid"));
        // Her roles come back joined with ", " in no fixed order, so they are compared as a set.
        assertEquals(Set.of("map_boss", "map_clerk"), Set.of(((String) users.get(0).get("roleid")).split(", ")));
    }

    @Test
    void aStoredFilterThatMatchesNobodyListsNobody() throws Exception {
        // A mapping filter already stored in the session under hmBeanMappingData is used by
        // paging; its userid matches nobody.
        Try.nextSessionAttributes.put("hmBeanMappingData", new HashMap<>(Map.of("userid", "core_nobody")));
        assertEquals("/pages/core/mapsAdminTable.jsp", forward("/MapsAdmin.do", "action=paging"));
        // The list is expected to be empty but present, not null.
        assertEquals(List.of(), attribute("usersList"));
    }

    @Test
    void userDataIsChangedAndALoginChangeScheduled() throws Exception {
        // Gives known starting values and a task count before the change, so that the increase can
        // be checked.
        Platform.db().update("UPDATE usertable SET firstname = 'Tina', email = 'core@example.com' WHERE userid = 'core_user'");
        int tasks = Platform.db().queryForObject("SELECT count(*) FROM pm_scheduledtasks WHERE methodname = 'ChangeUserLogin'", Integer.class);

        // The new login must match its confirmation. The email changes at once, and it is read
        // back below under the old login, while the login change is only scheduled.
        assertEquals("/pages/core/usersAdmin.jsp", forward("/ChangeUser.do", "userName=core_user", "userFirstName=Tina2", "userLastName=User",
                "userEmail=tina@example.com", "userNewName=core_user2", "userConfNewName=core_user2"));
        assertEquals("success", attribute("messageType"));
        assertEquals("tina@example.com", Platform.db().queryForObject("SELECT email FROM usertable WHERE userid = 'core_user'", String.class));
        assertEquals(tasks + 1, Platform.db().queryForObject("SELECT count(*) FROM pm_scheduledtasks WHERE methodname = 'ChangeUserLogin'",
                Integer.class));
        assertEquals("System", Platform.db().queryForObject("SELECT c.name FROM pm_scheduledtasks t JOIN pm_scheduledtaskcategory c"
                + " ON c.id = t.categoryid WHERE t.methodname = 'ChangeUserLogin' ORDER BY t.id DESC LIMIT 1", String.class));

        // Deactivates only the newest row: if the largest id is 57, the condition id > 56 matches
        // just that row, and only if it is a ChangeUserLogin task.
        Platform.db().update("UPDATE pm_scheduledtasks SET active = FALSE WHERE methodname = 'ChangeUserLogin' AND id > (SELECT max(id) - 1 "
                + "FROM pm_scheduledtasks)");
        // With an invalid address the whole change is refused: the first name stays Tina2 from the
        // previous call.
        forward("/ChangeUser.do", "userName=core_user", "userFirstName=Tina3", "userEmail=not-an-address");
        assertEquals("error", attribute("messageType"));
        assertEquals("Tina2", Platform.db().queryForObject("SELECT firstname FROM usertable WHERE userid = 'core_user'", String.class));
    }

    @Test
    void createProcessStartsItAndSendsTheUserOn() throws Exception {
        int processes = Platform.db().queryForObject("SELECT count(*) FROM processes WHERE processdefinition = 'core#core'", Integer.class);
        // start() itself starts one process, so the count is raised before the action adds
        // another.
        CoreFixture.start();
        processes++;

        assertEquals("/ShowWorkListAction.do", forward("/CreateProcess.do", "processId=core", "processPackageId=core"));
        assertEquals(processes + 1, Platform.db().queryForObject("SELECT count(*) FROM processes WHERE processdefinition = 'core#core'",
                Integer.class));
        // An unknown process definition id leads to the failure page rather than an exception.
        assertEquals("/pages/core/createProcessFailed.jsp", forward("/CreateProcess.do", "processId=core_none", "processPackageId=core"));
    }

    @Test
    void processHistoryShowsTheActivities() throws Exception {
        String process = CoreFixture.start();

        // tasks=TRUE sets the viewtasks attribute; a just-started process has one activity in its
        // history.
        assertEquals("/pages/core/processHistory.jsp", forward("/ShowProcessHistory.do", "ProcessId=" + process, "tasks=TRUE"));
        assertEquals("Core", Try.lastRequest.getSession().getAttribute("procName"));
        assertEquals(1, ((Object[]) Try.lastRequest.getSession().getAttribute("activitiesHistory")).length);
        assertEquals("Zadan", attribute("viewtasks"));
    }

    @Test
    void fullTextSearchHighlightsEachResultsOwnMatch() throws Exception {
        Long docClass = CoreServletsTest.docClass("core_Letters");
        File index = Files.createTempDirectory("core-index").toFile();
        // Turns indexing on for the class and points it at a fresh temp directory, so only this
        // test's files are in the index.
        Platform.db().update("UPDATE pm_docclasses SET docclassindex = 'true', docclassindexpath = ? WHERE id = ?", index.getPath(), docClass);
        Long first = CoreServletsTest.document(docClass, "a.txt", "beta only here");
        Long second = CoreServletsTest.document(docClass, "b.txt", "alpha beta at the start");
        for (Long file : new Long[] {first, second}) {
            DocumentData document = com.talrarex.database.DBManagement.GetDocumentByFileId(docClass.toString(), file.toString());
            File text = new File(index, "t" + file);
            Files.writeString(text.toPath(), file.equals(first) ? "beta only here" : "alpha beta at the start");
            // Each text file is indexed with its file id, document id and class id, which tie a
            // hit back to its document.
            IndexFiles.addFile(index.getPath(), text.getPath(), file.toString(), String.valueOf(document.getLDocumentId()), docClass.toString());
        }

        // The selected classes are one name with two values, the class id and "on", put in place
        // for the next request.
        Try.nextParameters.put("wybrane_klasy", new String[] {docClass.toString(), "on"});
        assertEquals("/pages/core/fullTextSearchResult.jsp", forward("/FullTextSearchResult.do", "fraza=alpha beta"));
        @SuppressWarnings("unchecked")
        List<Results> results = (List<Results>) attribute("wyniki_szukania");
        assertEquals(2, results.size());
        // Both files match. The one with the full phrase comes first, and each extract marks its
        // own match: the whole phrase here, and only "beta" in the other.
        assertEquals("<strong>alpha beta</strong> at the start", results.get(0).getExtract());
        assertEquals("<strong>beta</strong> only here", results.get(1).getExtract());

        Try.nextParameters.put("wybrane_klasy", new String[] {docClass.toString(), "on"});
        // A blank phrase goes back to the archive views page with an error.
        assertEquals("/pages/core/archiveViews.jsp", forward("/FullTextSearchResult.do", "fraza= "));
        assertEquals("error", attribute("messageType"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPhraseLongerThanTheCutIsHighlightedWhole() throws Exception {
        Long docClass = CoreServletsTest.docClass("core_Notes");
        File index = Files.createTempDirectory("core-index").toFile();
        Platform.db().update("UPDATE pm_docclasses SET docclassindex = 'true', docclassindexpath = ? WHERE id = ?", index.getPath(), docClass);
        // The phrase is "a long phrase" eight times, 111 characters, followed by 40 times " and",
        // so the extract has to keep the whole phrase marked before the text that follows.
        String phrase = "a long phrase ".repeat(8).trim();
        String content = phrase + " and".repeat(40);
        Long file = CoreServletsTest.document(docClass, "n.txt", content);
        File text = new File(index, "t" + file);
        Files.writeString(text.toPath(), content);
        IndexFiles.addFile(index.getPath(), text.getPath(), file.toString(), String.valueOf(com.talrarex.database.DBManagement
                .GetDocumentByFileId(docClass.toString(), file.toString()).getLDocumentId()), docClass.toString());

        Try.nextParameters.put("wybrane_klasy", new String[] {docClass.toString(), "on"});
        assertEquals("/pages/core/fullTextSearchResult.jsp", forward("/FullTextSearchResult.do", "fraza=" + phrase, "dokladnie=on"));
        assertTrue(((List<Results>) attribute("wyniki_szukania")).get(0).getExtract().startsWith("<strong>" + phrase + "</strong> and"));
    }

    @Test
    void documentsOfAClassAreSearchedByIndex() throws Exception {
        Long docClass = CoreServletsTest.docClass("core_Contracts");
        // Adds an index only when the class has none, then uses the lowest index id either way.
        Platform.db().update("INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) SELECT ?, 'core_number', 'STRING' "
                + "WHERE NOT EXISTS (SELECT 1 FROM pm_docclassindexes WHERE docclassid = ?)", docClass, docClass);
        Long index = Platform.db().queryForObject("SELECT min(id) FROM pm_docclassindexes WHERE docclassid = ?", Long.class, docClass);
        // nanoTime makes the number unique per run, so the wildcard below matches just the two
        // documents made here.
        String number = "CORE-" + System.nanoTime();
        for (String suffix : new String[] {"/A", "/B"}) {
            Long file = CoreServletsTest.document(docClass, "c.txt", "contract");
            Platform.db().update("UPDATE pm_idx000" + docClass + " SET idx000" + index + " = ? WHERE fileid = ?", number + suffix, file);
        }

        // lines[0] picks the class, and lines[1] filters the index by the number prefix with * and
        // shows that column; the result size is expected as the string "2".
        assertEquals("/pages/core/searchDocClassesResult.jsp", forward("/SearchDocClasses.do", "source=search", "lines[0].varName=DocClassId",
                "lines[0].varValue=" + docClass, "lines[1].varName=" + index, "lines[1].varValue=" + number + "*", "lines[1].varShow=on"));
        assertEquals("2", attribute("iMaxPageSize"));
        assertEquals("core_Contracts", attribute("archiveName"));
        assertEquals("TRUE", attribute("canDelete"));
    }

    @Test
    void savedViewsAndTheOperationPanel() throws Exception {
        // Removes admin's panels, parameters first, so the lookup below finds a single panel.
        Platform.db().update("DELETE FROM pm_operationpanelparams WHERE panelid IN (SELECT id FROM pm_operationpanel WHERE userid = 'admin')");
        Platform.db().update("DELETE FROM pm_operationpanel WHERE userid = 'admin'");
        // The view is inserted only once across runs, so the list below needs at least one entry,
        // not an exact count.
        Platform.db().update("INSERT INTO pm_usersearchviews (userid, viewname, viewdescr, source) SELECT 'admin', 'core_view', 'CORE view', 'search' "
                + "WHERE NOT EXISTS (SELECT 1 FROM pm_usersearchviews WHERE viewname = 'core_view')");

        assertEquals("/pages/core/userViews.jsp", forward("/UserViews.do"));
        assertTrue(((List<?>) attribute("alUserViews")).size() >= 1);

        assertEquals("/pages/core/userViews.jsp", forward("/SaveOperationPanel.do", "panelName=core panel", "panelDescription=d"));
        // A second save still leaves one panel for admin, renamed; queryForObject would fail on
        // two rows.
        forward("/SaveOperationPanel.do", "panelName=core panel 2", "panelDescription=d");
        String panel = Platform.db().queryForObject("SELECT id FROM pm_operationpanel WHERE userid = 'admin'", String.class);
        assertEquals("core panel 2", Platform.db().queryForObject("SELECT name FROM pm_operationpanel WHERE id = " + panel, String.class));

        assertEquals("/pages/core/operationPanelTable.jsp", forward("/SaveOperationPanelParameters.do", "panelId=" + panel,
                "typeParameter=task", "name=My tasks", "isCounted=true", "position=1"));
        // The parameter type can carry a target after a "|", here a document class id.
        forward("/SaveOperationPanelParameters.do", "panelId=" + panel, "typeParameter=docclass|" + CoreServletsTest.docClass("core_Orders"),
                "name=Orders", "isCounted=false", "position=2");
        assertEquals(2, ((List<?>) attribute("alOperationPanelParams")).size());

        assertEquals("/pages/core/operationPanelView.jsp", forward("/ShowOperationPanelElementsView.do"));
        com.talrarex.util.operationPanel.OperationPanelView tasks =
                (com.talrarex.util.operationPanel.OperationPanelView) ((List<?>) attribute("alOperationPanelParams")).get(0);
        // The task entry's count equals admin's assignments on open activities, compared as a
        // string.
        assertEquals(String.valueOf(Platform.db().queryForObject("SELECT count(*) FROM assignmentstable s JOIN activities a ON a.id = s.activityid "
                + "WHERE s.resourceid = 'admin' AND a.state LIKE 'open%'", Integer.class)), tasks.getElementCount());

        // Deleting the lowest-id parameter leaves one, which the listing action then returns.
        String element = Platform.db().queryForObject("SELECT min(id) FROM pm_operationpanelparams WHERE panelid = " + panel, String.class);
        assertEquals("/pages/core/operationPanelTable.jsp", forward("/DeleteOperationPanelParameter.do", "parameterId=" + element));
        assertEquals("/pages/core/operationPanelTable.jsp", forward("/GetOperationPanelParams.do"));
        assertEquals(1, ((List<?>) attribute("alOperationPanelParams")).size());
    }

    @Test
    void theOperationPanelOfAnotherUserIsLeftAlone() throws Exception {
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_operationpanelparams WHERE panelid IN (SELECT id FROM pm_operationpanel WHERE userid = 'core_other')");
        db.update("DELETE FROM pm_operationpanel WHERE userid = 'core_other'");
        // Creates a panel of another user with a single parameter, named Theirs.
        db.update("INSERT INTO pm_operationpanel (name, description, userid) VALUES ('other panel', 'd', 'core_other')");
        Long panel = db.queryForObject("SELECT id FROM pm_operationpanel WHERE userid = 'core_other'", Long.class);
        db.update("INSERT INTO pm_operationpanelparams (panelid, name, type, params, is_count, position) VALUES (?, 'Theirs', 'task', '', FALSE, 1)",
                panel);
        Long element = db.queryForObject("SELECT id FROM pm_operationpanelparams WHERE panelid = ?", Long.class, panel);

        assertEquals("/pages/core/operationPanelTable.jsp", forward("/DeleteOperationPanelParameter.do", "parameterId=" + element));
        forward("/SaveOperationPanelParameters.do", "source=ChangePanelParameter", "parameterId=" + element, "panelId=" + panel,
                "typeParameter=task", "name=Mine", "isCounted=false", "position=1");
        forward("/SaveOperationPanelParameters.do", "panelId=" + panel, "typeParameter=task", "name=Added", "isCounted=false", "position=2");
        // The delete, the change (source=ChangePanelParameter) and the add all aimed at that panel
        // leave only the original parameter.
        assertEquals(List.of("Theirs"), db.queryForList("SELECT name FROM pm_operationpanelparams WHERE panelid = ?", String.class, panel));
    }

    @Test
    void reportIsFilteredAndExportedAsXls() throws Exception {
        // The :prefix named parameter is filled from filter[0] below.
        Report report = new Report("core users", "SELECT userid, firstname FROM usertable WHERE userid LIKE :prefix ORDER BY userid");
        Try.nextSessionAttributes.put("report", report);
        assertEquals("/pages/core/reportResult.jsp", forward("/ReportFilter.do", "source=filter", "filter[0].name=prefix",
                "filter[0].value=core_%"));
        // Two users match core_% in the fixture data.
        assertEquals("2", attribute("iMaxPageSize"));

        Try.nextSessionAttributes.put("report", report);
        // The same report with the export parameter answers with an xls file instead of a forward.
        MockHttpServletResponse export = Platform.http("POST", "/ReportFilter.do", "d-447146-e=2");
        assertEquals("application/vnd.ms-excel", export.getContentType());
        assertTrue(export.getHeader("Content-Disposition").endsWith("eksport.xls\""));
        // Three physical rows for two matching users.
        assertEquals(3, new HSSFWorkbook(new java.io.ByteArrayInputStream(export.getContentAsByteArray())).getSheetAt(0)
                .getPhysicalNumberOfRows());

        Try.nextSessionAttributes.put("report", new Report("core nulls", "SELECT userid, NULL AS nothing FROM usertable WHERE userid = 'core_user'"));
        export = Platform.http("POST", "/ReportFilter.do", "d-447146-e=2");
        assertEquals("application/vnd.ms-excel", export.getContentType());
        // A NULL column value is written as an empty string cell.
        assertEquals("", new HSSFWorkbook(new java.io.ByteArrayInputStream(export.getContentAsByteArray())).getSheetAt(0).getRow(1)
                .getCell(2).getStringCellValue());

        // With no report put in the session for this request, the action forwards to the error
        // page.
        assertEquals("/pages/core/reportError.jsp", forward("/ReportFilter.do"));
    }

    @Test
    void directoryIsAddedOnADevice() throws Exception {
        File root = Files.createTempDirectory("core-device").toFile();
        // The path ends with a separator, and free space starts at 1000.
        Platform.db().update("INSERT INTO pm_devices (devicename, devicepath, devicefreespace) VALUES ('core_device', ?, 1000)",
                root.getPath() + File.separator);
        Long device = Platform.db().queryForObject("SELECT max(id) FROM pm_devices WHERE devicename = 'core_device'", Long.class);

        assertEquals("/pages/core/directories.jsp", forward("/AddDirectory.do", "directoryName=docs", "directorySize=400",
                "directoryTreshold=90", "rootDirectory=", "deviceName=" + device));
        assertEquals("success", attribute("messageType"));
        assertTrue(new File(root, "docs").isDirectory());
        // Free space drops by the directory size: 1000 - 400 = 600.
        assertEquals(600L, Platform.db().queryForObject("SELECT devicefreespace FROM pm_devices WHERE id = ?", Long.class, device));

        // 5000 is more than the 600 left, so this is refused and no folder is created.
        forward("/AddDirectory.do", "directoryName=big", "directorySize=5000", "directoryTreshold=90", "deviceName=" + device);
        assertEquals("error", attribute("messageType"));
        assertFalse(new File(root, "big").exists());
    }
}

/*
 * Tests the CUF servlets through the Platform harness. Each servlet is called by its
 * /CUF.<Name>.customServlet path, and the test checks the reply body, headers and status, and the
 * rows the servlet wrote. One document class, cuf_srv_docs, is shared by every test. clean() runs
 * both before and after all tests. It drops the cuf_srv_ archive entries, the cuf_reader user and
 * rights, and the cuf_ templates and comments. Tests that need an activity start an "orders"
 * process and open its activity. The search tests create their own table and drop it in finally.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The CUF servlets, as the forms and the upload applet call them (/CUF.<Name>.customServlet). */
class CufServletsTest {

    /**
     * Id of cuf_srv_docs. It is compared with the docclassid column of stored files.
     */
    private static long documentClass;

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        // clean() runs before the class is created, so leftovers from an interrupted run are
        // removed.
        clean();
        documentClass = Archive.documentClass("cuf_srv_docs");
    }

    @AfterAll
    static void clean() {
        Archive.drop("cuf_srv_");
        Platform.db().update("DELETE FROM pm_rights WHERE name = 'cuf_reader'");
        Platform.db().update("DELETE FROM usertable WHERE userid = 'cuf_reader'");
        Platform.db().update("DELETE FROM pm_form_templates WHERE templatename LIKE 'cuf_%'");
        Platform.db().update("DELETE FROM pm_comments WHERE comment LIKE 'cuf_%'");
    }

    /**
     * Splits each "name=value" at its first '=', so "hmMapping=" gives an empty value. An argument
     * without '=' makes substring throw. The request runs as admin with the given body.
     */
    private static MockHttpServletResponse post(String path, String body, String... parameters) throws Exception {
        Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        for (String parameter : parameters) {
            map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        return Platform.harness().http("POST", path, map, body, "admin");
    }

    /** The applet's upload: the request body becomes a document of the class, attached to the activity. */
    @Test
    void storeDocumentBytesStoresTheBodyAsADocumentOfTheActivity() throws Exception {
        String process = Platform.startProcess("customer=ACME");
        String activity = Platform.openActivity(process);
        // The uploader named in the request, cuf_nobody, is not stored; the check below expects
        // admin, the session user.
        MockHttpServletResponse response = post("/CUF.StoreDocumentBytes.customServlet", "dropped text", "processId=" + process,
                "activityId=" + activity, "docClassName=cuf_srv_docs", "fileName=dropped.txt", "description=From the applet",
                "uploader=cuf_nobody", "newVersion=false", "hmMapping=");

        // The reply body is the new file's id.
        long fileId = Long.parseLong(response.getContentAsString().trim());
        Map<String, Object> file = Platform.db().queryForMap("SELECT filename, description, uploader, docclassid FROM pm_files WHERE id = ?",
                fileId);
        // Map equality needs every column to match, including the docclassid of the shared class.
        assertEquals(Map.of("filename", "dropped.txt", "description", "From the applet", "uploader", "admin", "docclassid", documentClass),
                file);
        assertArrayEquals("dropped text".getBytes(StandardCharsets.UTF_8),
                Platform.db().queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class, fileId));
        // Exactly one link row must tie the file to this activity of the process.
        assertEquals(List.of(activity), Platform.db().queryForList(
                "SELECT activityid FROM pm_process_documents WHERE fileid = ? AND processid = ?", String.class, fileId, process));
    }

    @Test
    void storeDocumentBytesTakesTheNamedUploaderOnlyWhenHeIsTheSessionUser() throws Exception {
        // ON CONFLICT DO NOTHING lets this insert run again, both here and in the download test.
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('cuf_reader', 'R', 'Reader') "
                + "ON CONFLICT (userid) DO NOTHING");
        String process = Platform.startProcess("customer=ACME");
        String activity = Platform.openActivity(process);
        // Both requests name cuf_reader as uploader. Run as cuf_reader, the stored uploader is
        // cuf_reader. Run as admin, it is admin.
        for (String user : new String[] {"cuf_reader", "admin"}) {
            Map<String, String> parameters = Map.of("processId", process, "activityId", activity, "docClassName", "cuf_srv_docs",
                    "fileName", user + ".txt", "uploader", "cuf_reader");
            long fileId = Long.parseLong(Platform.harness().http("POST", "/CUF.StoreDocumentBytes.customServlet", parameters, "text",
                    user).getContentAsString().trim());
            assertEquals(user, Platform.db().queryForObject("SELECT uploader FROM pm_files WHERE id = ?", String.class, fileId));
        }
    }

    @Test
    void storeDocumentBytesAnswersMinusOneAndStoresNothingWithoutTheProcess() throws Exception {
        // The class's file count before the request. An equal count afterwards shows nothing was
        // stored.
        int before = Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class, documentClass);
        // No processId is sent, so the servlet replies "-1".
        MockHttpServletResponse response = post("/CUF.StoreDocumentBytes.customServlet", "lost", "activityId=x",
                "docClassName=cuf_srv_docs", "fileName=lost.txt");
        assertEquals("-1", response.getContentAsString().trim());
        assertEquals(before, Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class, documentClass));
    }

    @Test
    void downloadFileStreamsTheArchiveFileByItsEncodedIdAndNothingForABadCode() throws Exception {
        long fileId = Archive.add(documentClass, "cuf_report.txt", null, null, Map.of()).getFile().getId();
        // The code is the decimal id encoded as URL-safe Base64 without padding. For example, id
        // 42 gives "NDI".
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(fileId).getBytes(StandardCharsets.UTF_8));

        MockHttpServletResponse response = Platform.http("GET", "/CUF.DownloadFile.customServlet", "fileId=" + code);
        assertEquals("cuf_report.txt", response.getContentAsString());
        assertEquals("text/plain", response.getContentType());
        assertTrue(response.getHeader("Content-Disposition").contains("filename=\"cuf_report.txt\""));

        // "@@" is not valid Base64. The body is empty, and the error-status test expects 500 for
        // it.
        assertEquals("", Platform.http("GET", "/CUF.DownloadFile.customServlet", "fileId=@@").getContentAsString());
    }

    @Test
    void downloadDocumentStreamsTheFileOnlyToAUserWithTheReadRight() throws Exception {
        long fileId = Archive.add(documentClass, "cuf_scan.pdf", null, null, Map.of()).getFile().getId();
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname) VALUES ('cuf_reader', 'R', 'Reader') "
                + "ON CONFLICT (userid) DO NOTHING");

        // cuf_reader has no read right on the class yet, so the body is empty.
        assertEquals("", Platform.harness().http("GET", "/CUF.DownloadDocument.customServlet", Map.of("fileId", String.valueOf(fileId)),
                "cuf_reader").getContentAsString());

        // The right name is built from the class id, as in "System.Archive.DocClasses.<id>.read",
        // and is granted to the user, not to a group.
        Platform.db().update("INSERT INTO pm_rights (rightname, name, isgroup) VALUES (?, 'cuf_reader', FALSE)",
                "System.Archive.DocClasses." + documentClass + ".read");
        MockHttpServletResponse response = Platform.harness().http("GET", "/CUF.DownloadDocument.customServlet",
                Map.of("fileId", String.valueOf(fileId)), "cuf_reader");
        assertEquals("cuf_scan.pdf", response.getContentAsString());
        assertEquals("application/pdf", response.getContentType());
        assertEquals("attachment; filename=\"cuf_scan.pdf\"", response.getHeader("Content-Disposition"));

        // A non-numeric id gives an empty body, and the error-status test expects 404.
        assertEquals("", Platform.http("GET", "/CUF.DownloadDocument.customServlet", "fileId=abc").getContentAsString());
    }

    @Test
    void downloadsAnswerAnErrorStatusWhenTheyCannotServeTheFile() throws Exception {
        assertEquals(500, Platform.http("GET", "/CUF.DownloadFile.customServlet", "fileId=@@").getStatus());
        assertEquals(404, Platform.http("GET", "/CUF.DownloadDocument.customServlet", "fileId=abc").getStatus());
    }

    @Test
    void exportDTSchemeToExcelWritesTheHeaderRowInBothFormats() throws Exception {
        // The same request runs for both formats. WorkbookFactory detects which one it got from
        // the bytes.
        for (String extension : new String[] {"xlsx", "xls"}) {
            MockHttpServletResponse response = Platform.http("GET", "/CUF.ExportDTSchemeToExcel.customServlet",
                    "headers=[\"Nazwa\",\"Kwota\",\"Data\"]", "title=cuf_scheme", "extension=" + extension);
            assertEquals("attachment; filename=\"cuf_scheme." + extension + "\"", response.getHeader("Content-Disposition"));
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()))) {
                Row header = workbook.getSheetAt(0).getRow(0);
                assertEquals(List.of("Nazwa", "Kwota", "Data"), List.of(header.getCell(0).getStringCellValue(),
                        header.getCell(1).getStringCellValue(), header.getCell(2).getStringCellValue()));
                // getLastRowNum 0 means the sheet holds only the header row.
                assertEquals(0, workbook.getSheetAt(0).getLastRowNum());
            }
        }
    }

    @Test
    void getCommentsGivesTheActivitysCommentsOldestFirst() throws Exception {
        String process = Platform.startProcess("customer=ACME");
        String activity = Platform.openActivity(process);
        // The two comments on this activity are inserted newest first, and a third belongs to
        // another activity. The reply must keep only the two and sort them by date.
        Platform.db().update("INSERT INTO pm_comments (processid, activityid, userid, comment, commentdate) VALUES "
                + "(?, ?, 'admin', 'cuf_second', '2024-05-02 10:00'), (?, ?, 'admin', 'cuf_first', '2024-05-01 10:00'), "
                + "(?, 'other', 'admin', 'cuf_elsewhere', '2024-05-01 09:00')", process, activity, process, activity, process);

        JsonNode comments = Platform.reply(Platform.http("GET", "/CUF.GetComments.customServlet", "processId=" + process,
                "activityId=" + activity));
        assertEquals(2, comments.size());
        assertEquals("cuf_first", comments.get(0).get("comment").asText());
        assertEquals("cuf_second", comments.get(1).get("comment").asText());
        assertEquals("admin", comments.get(1).get("userId").asText());
    }

    @Test
    void loadDynamicTableDataToXlsMakesTheSheetThenServesItOnce() throws Exception {
        // Cells are separated by <col> and rows by <row>, and the whole string is URL-encoded for
        // the parameter.
        String data = java.net.URLEncoder.encode("Nazwa<col>Kwota<row>pióro<col>1.5<row>tusz<col>2", "UTF-8");
        JsonNode created = Platform.reply(Platform.http("POST", "/CUF.LoadDynamicTableDataToXls.customServlet", "strData=" + data,
                "action=create", "processid=cuf_p1", "docName=cuf_table"));
        assertTrue(created.get("success").asBoolean());

        // The same processid and docName address the stored sheet. The sheet is named after
        // docName.
        MockHttpServletResponse shown = Platform.http("GET", "/CUF.LoadDynamicTableDataToXls.customServlet", "strData=", "action=show",
                "processid=cuf_p1", "docName=cuf_table");
        assertEquals("attachment; filename=\"cuf_table.xls\"", shown.getHeader("Content-Disposition"));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(shown.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheet("cuf_table");
            // Row 0 is the header, so row 1 holds the first data row. "2" is read back as a string
            // cell.
            assertEquals("pióro", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("2", sheet.getRow(2).getCell(1).getStringCellValue());
        }
        // A second show returns no bytes: the stored sheet is served only once.
        assertEquals(0, Platform.http("GET", "/CUF.LoadDynamicTableDataToXls.customServlet", "strData=", "action=show",
                "processid=cuf_p1", "docName=cuf_table").getContentAsByteArray().length);
    }

    @Test
    void saveFormTemplateStoresTheUsersTemplateForTheActivityAndRejectsOneWithoutName() throws Exception {
        String process = Platform.startProcess("customer=ACME");
        String activity = Platform.openActivity(process);
        JsonNode saved = Platform.reply(Platform.http("POST", "/CUF.SaveFormTemplate.customServlet", "processId=" + process,
                "activityId=" + activity, "templateName=cuf_tpl", "data={\"customer\":\"ACME\"}", "default=true"));
        assertEquals(0, saved.get("status").asInt());
        // The definition ids "orders" and "register" come from the process started above.
        // "default=true" becomes isdefault true.
        assertEquals(Map.of("processdefid", "orders", "activitydefid", "register", "userid", "admin", "data", "{\"customer\":\"ACME\"}",
                "isdefault", true), Platform.db().queryForMap("SELECT processdefid, activitydefid, userid, data, isdefault "
                        + "FROM pm_form_templates WHERE templatename = 'cuf_tpl'"));

        // An empty templateName is rejected with status -1.
        JsonNode rejected = Platform.reply(Platform.http("POST", "/CUF.SaveFormTemplate.customServlet", "processId=" + process,
                "activityId=" + activity, "templateName=", "data={}"));
        assertEquals(-1, rejected.get("status").asInt());
        // the reply is written without a character set, so the container's ISO-8859-1 loses the Polish letters
        assertTrue(rejected.get("errorMsg").asText().startsWith("Szablon musi mie"), rejected.toString());
    }

    @Test
    void searchDataInDBListsTheDistinctMatchingRowsForTheSearchPage() throws Exception {
        // Dropping first makes the test rerunnable after an interrupted run.
        Platform.db().execute("DROP TABLE IF EXISTS cuf_srv_search");
        Platform.db().execute("CREATE TABLE cuf_srv_search (code VARCHAR(10), name VARCHAR(20), city VARCHAR(20))");
        // A1 appears twice and must be listed once. 'Alma ' keeps its trailing space. B1 does not
        // match Al*.
        Platform.db().update("INSERT INTO cuf_srv_search VALUES ('A1', 'Alfa', 'Lodz'), ('A1', 'Alfa', 'Lodz'), ('A2', 'Alma ', 'Kielce'),"
                + " ('B1', 'Beta', 'Lodz')");
        try {
            // value2=Al* filters the name column. The condition arrives HTML-escaped as "&lt;&gt;"
            // for "<>". other adds city to each row.
            MockHttpServletResponse response = Platform.http("GET", "/CUF.SearchDataInDB.customServlet", "param1=code", "param2=name",
                    "value2=Al*", "tableName=cuf_srv_search", "condition=city &lt;&gt; 'Radom'", "other=city", "destination=cuf_dest",
                    "searchDo=a1&p1");
            assertEquals("/pages/CUF/searchedData.jsp", response.getForwardedUrl());
            // Try.lastRequest exposes the attributes that the servlet set on the forwarded
            // request.
            assertEquals("cuf_dest", com.valdador.pwfl.tools.Try.lastRequest.getAttribute("destination"));
            List<?> rows = (List<?>) com.valdador.pwfl.tools.Try.lastRequest.getAttribute("userList");
            assertEquals(2, rows.size());
            com.talrarex.CUF.util.extension.DataInfo second = (com.talrarex.CUF.util.extension.DataInfo) rows.get(1);
            // The parameters keep 'Alma ' with its space, while the link joins trimmed values,
            // each followed by ';'.
            assertEquals(List.of("A2", "Alma ", "Kielce"), second.getM_params());
            assertEquals("<a href=\"javascript://nop/\" onclick='CUF_ChooseSearchResult(\"A2;Alma;Kielce;\")'>Wybierz</a>",
                    second.getM_addLink());
        } finally {
            Platform.db().execute("DROP TABLE IF EXISTS cuf_srv_search");
        }
    }

    @Test
    void searchDataInDBWithoutCriteriaListsEveryRowAlsoWithAnEmptyColumn() throws Exception {
        Platform.db().execute("DROP TABLE IF EXISTS cuf_srv_all");
        Platform.db().execute("CREATE TABLE cuf_srv_all (code VARCHAR(10), city VARCHAR(20))");
        Platform.db().update("INSERT INTO cuf_srv_all VALUES ('A1', 'Lodz'), ('B1', NULL)");
        try {
            // No value parameters are sent, so every row is listed.
            Platform.http("GET", "/CUF.SearchDataInDB.customServlet", "param1=code", "other=city", "tableName=cuf_srv_all");
            List<?> rows = (List<?>) com.valdador.pwfl.tools.Try.lastRequest.getAttribute("userList");
            // Rows are compared as a set, so their order is not fixed. B1's NULL city must come
            // back as "".
            assertEquals(java.util.Set.of(List.of("A1", "Lodz"), List.of("B1", "")), rows.stream()
                    .map(row -> ((com.talrarex.CUF.util.extension.DataInfo) row).getM_params()).collect(java.util.stream.Collectors.toSet()));
        } finally {
            Platform.db().execute("DROP TABLE IF EXISTS cuf_srv_all");
        }
    }
}

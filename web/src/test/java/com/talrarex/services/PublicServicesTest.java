/*
 * Calls the archive SOAP service through the running test server by hand-built SOAP envelopes,
 * then reads replies with a regular expression instead of a SOAP client. Setup gives one fixture
 * user a single archive right, and each test stores a document and reads it or its indexes back.
 * The last test checks that bad login and missing right come back as SOAP faults with distinct
 * fault strings.
 */
package com.talrarex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.CoreFixture;
import com.talrarex.servlet.CoreServletsTest;
import com.talrarex.web.TestServer;
import com.valdador.cuf.common.documents.Archive;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive SOAP service at /services/PublicServices, with the restriction handler in front. */
class PublicServicesTest {

    /**
     * Runs once before the tests. The right rows are deleted before the insert, so rerunning the
     * setup leaves exactly one row for that user rather than duplicates.
     */
    @BeforeAll
    static void data() throws Exception {
        TestServer.start();
        CoreFixture.users();
        TestServer.db().update("DELETE FROM pm_user_rights WHERE userid = 'core_user'");
        TestServer.db().update("INSERT INTO pm_user_rights (userid, rightname, value) VALUES ('core_user', 'System.Archive.DocClasses', 0)");
    }

    /**
     * Arguments become positional elements in0, in1, and so on. For example, call("GetFileStream",
     * "u", "p", "5") yields in0=u, in1=p, in2=5. Values are appended unescaped, so a caller can
     * pass raw XML as an argument, as the index test does.
     */
    private static HttpResponse<String> call(String operation, String... arguments) throws Exception {
        StringBuilder body = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns:")
                .append(operation).append(" xmlns:ns=\"http://services.talrarex.com\">");
        for (int i = 0; i < arguments.length; i++) {
            body.append("<ns:in").append(i).append(">").append(arguments[i]).append("</ns:in").append(i).append(">");
        }
        body.append("</ns:").append(operation).append("></soap:Body></soap:Envelope>");
        return TestServer.soap("/services/PublicServices", body.toString());
    }

    private static String out(HttpResponse<String> response) {
        // Matches the out element with or without a namespace prefix. DOTALL lets the content span
        // lines, and the lazy group stops at the first closing tag. A missing element fails with
        // the status and body shown.
        Matcher out = Pattern.compile("<(?:\\w+:)?out>(.*?)</(?:\\w+:)?out>", Pattern.DOTALL).matcher(response.body());
        assertTrue(out.find(), response.statusCode() + " " + response.body());
        return out.group(1);
    }

    @Test
    void documentIsStoredIndexedAndReadBack() throws Exception {
        Long docClass = CoreServletsTest.docClass("core_Invoices");
        String content = Base64.getEncoder().encodeToString("core SOAP document".getBytes(StandardCharsets.UTF_8));

        // The stored content is the Base64 text, and the same text must come back from
        // GetFileStream.
        String fileId = out(call("SaveDocumentInArchive", "core_user", "corepw", docClass.toString(), "C:\\scans\\note.txt", "17", "1",
                "from SOAP", "", content));
        assertTrue(Long.parseLong(fileId) > 0, "the new file's id, not -1");
        // An empty index list is accepted, and "0" is the service's success answer.
        assertEquals("0", out(call("SaveIndeciesInArchive", "core_user", "corepw", docClass.toString(), fileId, "")));
        assertEquals(content, out(call("GetFileStream", "core_user", "corepw", fileId)));
        String info = call("GetFileInfo", "core_user", "corepw", fileId).body();
        // The stored original name is only the last segment of the Windows path given on save.
        assertTrue(info.contains("org_name=note.txt") && info.contains("description=from SOAP"), info);
    }

    @Test
    void indexesSavedForAStoredFileLandOnItsDocument() throws Exception {
        // The class is dropped and recreated so its index table starts empty, and the single-row
        // assertion below holds on reruns.
        Archive.drop("core_soap");
        long docClass = Archive.documentClass("core_soap", "Number");
        String fileId = out(call("SaveDocumentInArchive", "core_user", "corepw", String.valueOf(docClass), "scan.txt", "1", "1", "", "",
                Base64.getEncoder().encodeToString("x".getBytes(StandardCharsets.UTF_8))));
        // Indexes travel as ns:string elements of the form "<index number>=value".
        assertEquals("0", out(call("SaveIndeciesInArchive", "core_user", "corepw", String.valueOf(docClass), fileId,
                "<ns:string>" + Archive.index(docClass, "Number") + "=FV/1</ns:string>")));
        // The table and column names are built from the numbers. With class id 42 and index 3, the
        // query reads idx0003 from pm_idx00042.
        assertEquals(List.of("FV/1"), TestServer.db().queryForList("SELECT idx000" + Archive.index(docClass, "Number") + " FROM pm_idx000"
                + docClass + " WHERE fileid = ?", String.class, Long.valueOf(fileId)));
    }

    @Test
    void callersAreCheckedByLoginAndRight() throws Exception {
        HttpResponse<String> wrongPassword = call("GetArchiveDocClass", "core_user", "wrong");
        // A wrong password comes back as HTTP 500 with fault string -2.
        assertEquals(500, wrongPassword.statusCode());
        assertTrue(wrongPassword.body().contains("<faultstring>-2</faultstring>"), wrongPassword.body());

        HttpResponse<String> noRight = call("GetArchiveDocClass", "core_other", "x");
        // A user lacking the archive right gets fault string -3, telling it apart from a login
        // failure.
        assertTrue(noRight.body().contains("<faultstring>-3</faultstring>"), noRight.body());

        assertEquals(200, call("GetArchiveDocClass", "core_user", "corepw").statusCode());
    }
}

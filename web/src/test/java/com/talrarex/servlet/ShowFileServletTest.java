/*
 * Tests the file-display servlet through the Platform harness. Before all tests, a Word file and
 * an XHTML file are archived in the document class "show_files", and their ids are kept in static
 * fields that every test and the cleanup share. Each test fetches files by id and checks the
 * bytes, content type and headers. It also counts admin's rows in pm_openedfiles to see whether
 * the fetch was recorded. Two tests register a ReadFileEvent bean in the Spring context for their
 * requests and destroy it in finally, so the other tests never see it.
 */
package com.talrarex.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.support.ReadFileEvent;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;

class ShowFileServletTest {

    private static final String SHOW = "/com.talrarex.servlet.ShowFileServlet.customServlet";
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * Ids of the two archived files. They are set once in documents() and read by the tests and by
     * drop().
     */
    private static long word;
    private static long xhtml;

    @BeforeAll
    static void documents() throws Exception {
        Platform.harness();
        // Leftover entries with the show_ prefix from an earlier run are dropped, so the class
        // starts empty.
        Archive.drop("show_");
        long classId = Archive.documentClass("show_files");
        word = AccountingFixture.document(classId, "Umowa show.docx", AccountingFixture.bytes("word bytes"), null).getFile().getId();
        // The text is encoded as ISO-8859-1, so ó becomes the single byte 0xF3. ISO-8859-2, which
        // the declaration names, reads that byte as ó too, and the test reads the same string
        // back.
        xhtml = AccountingFixture.document(classId, "show.xhtml", "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><html>\u00f3</html>"
                .getBytes(StandardCharsets.ISO_8859_1), null).getFile().getId();
    }

    @AfterAll
    static void drop() {
        // The opened-file rows that the Word fetches created are deleted while both ids are still
        // known.
        Platform.db().update("DELETE FROM pm_openedfiles WHERE fileid IN (?, ?)", word, xhtml);
        Archive.drop("show_");
    }

    /**
     * Counts only rows recorded for admin, the user the harness requests run as.
     */
    private static int opened(long fileId) {
        return Platform.db().queryForObject("SELECT count(*) FROM pm_openedfiles WHERE fileid = ? AND username = 'admin'", Integer.class, fileId);
    }

    @Test
    void streamsAnArchivedWordFileAndRecordsThatTheUserOpenedIt() throws Exception {
        // The count is taken first so the check is relative. Earlier runs or other tests may
        // already have recorded this file.
        int before = opened(word);
        // Only this request passes a process and activity id. It must add exactly one opened-file
        // row.
        MockHttpServletResponse response = Platform.http("GET", SHOW, "fileId=" + word, "processId=p1", "activityId=a1");
        assertArrayEquals(AccountingFixture.bytes("word bytes"), response.getContentAsByteArray());
        assertEquals(DOCX, response.getContentType());
        assertTrue(response.getHeader("Content-Disposition").contains("Umowa show.docx"), response.getHeader("Content-Disposition"));
        assertEquals(before + 1, opened(word));
        // an XHTML file gets the charset its XML declaration names, and is not recorded
        MockHttpServletResponse page = Platform.http("GET", SHOW, "fileId=" + xhtml);
        assertEquals("ISO-8859-2", page.getCharacterEncoding());
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><html>\u00f3</html>", page.getContentAsString());
        assertEquals(0, opened(xhtml));
    }

    @Test
    void aStreamOfUnknownLengthIsSentWithItsWholeLengthAndAFailureIsAnError() throws Exception {
        DefaultListableBeanFactory beans = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) SpringContext.getInstance()).getBeanFactory();
        // Deflating and then inflating the stream returns the same bytes, but from a stream whose
        // length is not known up front.
        beans.registerSingleton("show_repacking", (ReadFileEvent) (in, file, mimeType, processId, activityId, user) ->
                new InflaterInputStream(new DeflaterInputStream(in)));
        try {
            MockHttpServletResponse response = Platform.http("GET", SHOW, "fileId=" + word);
            assertArrayEquals(AccountingFixture.bytes("word bytes"), response.getContentAsByteArray());
            // Content-Length must equal the bytes actually sent, here the length of "word bytes".
            assertEquals(response.getContentAsByteArray().length, response.getContentLength());
        } finally {
            // The bean is destroyed in finally so that a failed assertion does not leave the event
            // active for the other tests.
            beans.destroySingleton("show_repacking");
        }
        // Id -1 matches no archived file, so the servlet must answer with status 500.
        assertEquals(500, Platform.http("GET", SHOW, "fileId=-1").getStatus());
    }

    @Test
    void aReadFileEventThatRefusesTheFileSendsItsMessageInstead() throws Exception {
        DefaultListableBeanFactory beans = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) SpringContext.getInstance()).getBeanFactory();
        beans.registerSingleton("show_refusing", (ReadFileEvent) (in, file, mimeType, processId, activityId, user) -> {
            // The servlet sends this exception's message as text/plain in place of the file. With
            // admin as user it reads "show: show.xhtml refused for admin".
            throw new ReadFileEventException("show: " + file.getFileName() + " refused for " + user);
        });
        try {
            MockHttpServletResponse refused = Platform.http("GET", SHOW, "fileId=" + xhtml);
            assertEquals("text/plain", refused.getContentType());
            assertEquals("show: show.xhtml refused for admin", refused.getContentAsString());
        } finally {
            beans.destroySingleton("show_refusing");
        }
    }
}

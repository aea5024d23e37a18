/*
 * Exercises the PZ save endpoint end to end. One-time setup creates two document classes and
 * registers a summary template. Each test writes a properties config to a temp file and posts it
 * with request parameters. The main test then checks the stored index values, the process
 * variables, which files end up attached and the text of the generated summary PDF. The other two
 * tests post without a process and activity, or with a config lacking columns, and expect a reply
 * whose success flag is false. The static class ids set in setup are shared by every test, so
 * setup must run before them.
 */
package com.talrarex.servlet.extension.PZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.util.extension.P0010.Invoices;
import com.talrarex.util.extension.P0010.Plants;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The PZ module's save (PZ.Save.customServlet): document indexes, variables, attachments and the summary, as its config file says. */
class PZSaveTest {

    /**
     * Id of the class the rows' files are created in; its index columns are later looked up by
     * index name when asserting.
     */
    private static long documents;
    /**
     * Id of the class the summary is stored under; used to pick the summary out of the process's
     * attached files.
     */
    private static long summaries;

    @BeforeAll
    static void data() throws Exception {
        Plants.load();
        Plants.dropClasses("plt_pz");
        // The ":LONG" suffix goes with the index spec rather than its name, since the test later
        // looks the index up as plain "Suma sztuk" and reads its value as a Long.
        documents = Archive.documentClass("plt_pzdocs", "Numer PZ", "Suma sztuk:LONG", "Status");
        summaries = Archive.documentClass("plt_pzsum");
        File template = File.createTempFile("plt_pzsum", ".xml");
        // Each {Label:^LABEL;pz.key} marker names a value produced by summary.actions in the
        // config: liczba from the amount action and numery from the value action. The main test
        // expects them in the PDF text as "Pozycji: 2" and "Numery: PZ/1;PZ/2".
        Files.write(template.toPath(), "<title>Zestawienie PZ</title>{Pozycji:^LABEL;pz.liczba}<section>{Numery:^LABEL;pz.numery}"
                .getBytes(StandardCharsets.UTF_8));
        // Deleting before inserting keeps a single plt_pzsum row, pointing at this run's temp
        // file, whatever earlier runs left behind.
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_pzsum'");
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_pzsum', ?)", template.getPath());
    }

    /**
     * Builds a fresh config per call. The numbers after a column appear to be decimal places:
     * ilosc:0 turns 2.4 into 2 and cena:2 turns 10.005 into 10.01, which the main test's sums
     * depend on. saveIndexes entries with attach are checked on the rows' files. The detach entry
     * is checked on a file that is listed in initDocIds but missing from the rows.
     */
    private static File config() throws Exception {
        File file = File.createTempFile("plt_pz", ".properties");
        Files.write(file.toPath(), String.join("\n",
                "columns=numer;ilosc:0;cena:2;fileId",
                "location.type=docclass",
                "location.name=plt_pzdocs",
                "attachToProcess=true",
                "saveIndexes=attach|value|numer|Numer PZ;attach|sumint|ilosc|Suma sztuk;detach|fixed|odlaczony|Status",
                "saveVariables=FORM|sumfloat|cena|wynik;DT|value|numer|wynik2;FORM|amount||wynik3",
                "summary.activate=true",
                "summary.docClass=plt_pzsum",
                "summary.template=plt_pzsum",
                "summary.description=plt zestawienie",
                "summary.sortOrder=numer",
                "summary.actions=summary|amount||liczba;pz|value|numer|numery").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void saveFinishesTheModule() throws Exception {
        // Needs a started process and an opened activity, because the save refuses index work
        // without both, as the second test shows.
        String process = Invoices.start();
        String activity = Platform.openActivity(process);
        long earlier = Archive.add(documents, "plt_pz0.pdf", process, activity, Map.of()).getFile().getId();
        long first = Archive.add(documents, "plt_pz1.pdf", process, activity, Map.of()).getFile().getId();
        // Unlike the other two files, this one starts out attached to no process; the save must
        // attach it because its id appears in a row.
        long second = Archive.add(documents, "plt_pz2.pdf", null, null, Map.of()).getFile().getId();
        // Written with single quotes for readability and turned into JSON quotes at the call; the
        // trailing {} is an empty row that the amount action must skip.
        String rows = "[{'numer':'PZ/2','ilosc':'3','cena':'1','fileId':'" + second + "'},"
                + "{'numer':'PZ/1','ilosc':'2.4','cena':'10.005','fileId':'" + first + "'}, {}]";

        // initDocIds names the files the form started with: earlier, which is dropped from the
        // rows, and first, which stays.
        JsonNode reply = Platform.reply(Platform.http("POST", "/PZ.Save.customServlet", "configFilePath=" + config().getPath(),
                "processId=" + process, "activityId=" + activity, "attachedText=" + rows.replace('\'', '"'), "initDocIds=" + earlier + "," + first));

        assertTrue(reply.get("success").asBoolean(), reply.toString());
        JdbcTemplate db = Platform.db();
        // Index values live in a per-class table named after the class id, one column per index
        // id, e.g. class 12 and index 40 give column idx00040 in pm_idx00012.
        String table = "pm_idx000" + documents;
        String number = "idx000" + Archive.index(documents, "Numer PZ");
        String sum = "idx000" + Archive.index(documents, "Suma sztuk");
        String status = "idx000" + Archive.index(documents, "Status");
        assertEquals("PZ/1", db.queryForObject("SELECT " + number + " FROM " + table + " WHERE fileid = ?", String.class, first));
        // Worked sum: ilosc 2.4 at zero places gives 2, and row PZ/2 adds 3, giving 5; the total
        // is read from the second file's row.
        assertEquals(5L, db.queryForObject("SELECT " + sum + " FROM " + table + " WHERE fileid = ?", Long.class, second),
                "2.4 rounded as its column says, plus 3");
        assertEquals("odlaczony", db.queryForObject("SELECT " + status + " FROM " + table + " WHERE fileid = ?", String.class, earlier));
        Map<String, Object> variables = Platform.variables(process);
        // cena 10.005 at two places gives 10.01, plus 1 from the other row, giving 11.01, which is
        // stored as a string.
        assertEquals("11.01", variables.get("wynik"));
        // Values are joined with ";" in the order the rows were posted, unlike the sorted summary.
        assertEquals("PZ/2;PZ/1", variables.get("wynik2"));
        assertEquals("2", variables.get("wynik3"), "the empty row left out");
        List<Long> attached = db.queryForList("SELECT f.id FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id"
                + " WHERE d.processid = ? AND f.docclassid = ? ORDER BY f.id", Long.class, process, documents);
        // Ordered by id, so the list is exactly first then second; earlier is no longer attached
        // after the detach.
        assertEquals(List.of(first, second), attached);
        // queryForObject requires exactly one summary document attached to the process.
        byte[] summary = db.queryForObject("SELECT f.data FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id"
                + " WHERE d.processid = ? AND f.docclassid = ?", byte[].class, process, summaries);
        String text = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load(summary));
        // summary.sortOrder=numer reorders the numbers to PZ/1;PZ/2, while the variable above
        // keeps the posted order.
        assertTrue(text.contains("Pozycji: 2") && text.contains("Numery: PZ/1;PZ/2"), "sorted by number: " + text);
    }

    @Test
    void indexesNeedTheProcessAndActivity() throws Exception {
        // No processId or activityId is sent, and the empty rows and initDocIds leave nothing else
        // to save.
        JsonNode reply = Platform.reply(Platform.http("POST", "/PZ.Save.customServlet", "configFilePath=" + config().getPath(),
                "attachedText=[]", "initDocIds="));
        assertFalse(reply.get("success").asBoolean());
        assertEquals("Brak niezbędnych danych do uzupełnienia wartości indeksów.", reply.get("message").asText());
    }

    @Test
    void aConfigFileWithoutItsColumnsIsRefused() throws Exception {
        File broken = File.createTempFile("plt_pz_broken", ".properties");
        // The file holds only location.type, so the columns key the save needs is absent.
        Files.write(broken.toPath(), "location.type=docclass\n".getBytes(StandardCharsets.UTF_8));
        JsonNode reply = Platform.reply(Platform.http("POST", "/PZ.Save.customServlet", "configFilePath=" + broken.getPath(),
                "attachedText=[]", "initDocIds="));
        assertFalse(reply.get("success").asBoolean());
    }
}

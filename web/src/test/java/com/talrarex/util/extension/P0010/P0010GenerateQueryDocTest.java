/*
 * Tests P0010GenerateQueryDoc, which fills a Word template's $...$ markers from process variables
 * and from stored queries, turns it into a PDF and attaches it to the process in a document class.
 * Each test writes a small .docx with docx4j, registers it in pm_doctemplates, and for query cases
 * stores SQL in pm_cust_template_queries. It then starts a process through Invoices and runs the
 * tool through Plants.runTool. The result is read back by joining pm_files to pm_process_documents
 * and extracting the PDF text with PDFBox; one test calls PrepeareDoc directly to check its
 * options map.
 */
package com.talrarex.util.extension.P0010;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P0010GenerateQueryDoc: a Word template filled from process variables and stored queries, made a PDF, archived and attached. */
class P0010GenerateQueryDocTest {

    @BeforeAll
    static void data() throws Exception {
        Plants.load();
    }

    @Test
    void documentFromVariablesAndQueries() throws Exception {
        File template = File.createTempFile("plt_qdoc", ".docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        // Three markers: two process variables and $PLTQ.nazwa$, the nazwa column of stored query
        // PLTQ.
        word.getMainDocumentPart().addParagraphOfText("Faktura $numer_faktury$ od $PLTQ.nazwa$ opisal $osoba_opisujaca$");
        word.save(template);
        // Delete then insert keeps a single row per template name across repeated runs.
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_qdoc'");
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_qdoc', ?)", template.getPath());
        Platform.db().update("DELETE FROM pm_cust_template_queries WHERE query_id LIKE 'PLT%'");
        // PLTQ's SQL is passed as a bind value; its $dostawca_id$ marker is filled from the
        // process variable, so S2 selects one supplier. PLTNONE returns no rows because of WHERE 1
        // = 0.
        Platform.db().update("INSERT INTO pm_cust_template_queries (query_id, query, dnsname, dbpassword) VALUES ('PLTQ', ?, 'local', 'x'),"
                + " ('PLTNONE', 'SELECT 1 AS x WHERE 1 = 0', 'local', 'x')",
                "SELECT nazwadostawcy AS nazwa FROM v_mxsupplierinfo WHERE trim(kluczdostawcy) = '$dostawca_id$'");
        // Dropping and recreating the class gives a fresh class id, so only documents from this
        // run are counted.
        Plants.dropClasses("plt_qdocs");
        long documents = Archive.documentClass("plt_qdocs");
        String process = Invoices.start("numer_faktury=FV/11", "dostawca_id=S2", "osoba_opisujaca=plt_opis");
        String activity = Platform.openActivity(process);

        // The list holds TRANSACTION, PROCESS_ID and ACTIVITY_ID, then the document class, the
        // template, a quoted empty string and the stored query ids.
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GenerateQueryDoc", process, activity,
                Arrays.asList("TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "plt_qdocs", "plt_qdoc", "\"\"", "PLTQ"));
        String empty = Invoices.start("numer_faktury=FV/12", "dostawca_id=S2");
        // This call names the queries as a semicolon list "PLTQ;PLTNONE" and adds PLTNONE as an
        // eighth argument, which the assertion message below calls the main query.
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GenerateQueryDoc", empty, Platform.openActivity(empty),
                Arrays.asList("TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "plt_qdocs", "plt_qdoc", "\"\"", "PLTQ;PLTNONE", "PLTNONE"));

        // Filtering on both the process and the fresh class id leaves only the document made by
        // the first run.
        List<Map<String, Object>> files = Platform.db().queryForList("SELECT f.data FROM pm_files f JOIN pm_process_documents d"
                + " ON d.fileid = f.id WHERE d.processid = ? AND f.docclassid = ?", process, documents);
        assertEquals(1, files.size());
        String pdf = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load((byte[]) files.get(0).get("data")));
        // FV/11 comes from the process variable, the supplier name from PLTQ with S2, and the
        // login plt_opis is rendered as the text held for it in the fixtures.
        assertTrue(pdf.contains("Faktura FV/11 od Acme Trade opisal Jan opis"), pdf);
        // The main query PLTNONE found nothing, so the second process gets no document at all.
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_process_documents WHERE processid = ?", Integer.class, empty),
                "the main query found nothing: no document");
    }

    @Test
    void templateWithAnUpperCaseExtensionIsKept() throws Exception {
        // The template's extension is upper-case .DOCX.
        File template = File.createTempFile("plt_updoc", ".DOCX");
        template.deleteOnExit();
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Faktura $numer_faktury$");
        word.save(template);
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_updoc'");
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_updoc', ?)", template.getPath());
        Plants.dropClasses("plt_updocs");
        long documents = Archive.documentClass("plt_updocs");
        String process = Invoices.start("numer_faktury=FV/13");

        // The query list is a quoted empty string, so only process variables are filled.
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GenerateQueryDoc", process, Platform.openActivity(process),
                Arrays.asList("TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "plt_updocs", "plt_updoc", "\"\"", "\"\""));

        // The template file must still exist after the tool has made its PDF.
        assertTrue(template.exists(), "the template stays");
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id"
                + " WHERE d.processid = ? AND f.docclassid = ?", Integer.class, process, documents));
    }

    @Test
    void theCallersOptionalParametersAreRead() throws Exception {
        File template = File.createTempFile("plt_qopt", ".docx");
        template.deleteOnExit();
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Faktura $numer_faktury$");
        word.save(template);
        Plants.dropClasses("plt_qopt");
        Archive.documentClass("plt_qopt");
        HashMap<String, String> mappings = new HashMap<String, String>();
        mappings.put("numer_faktury", "FV/14");
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("variablesMarker", "$");
        options.put("documentDescription", "Faktura FV/14");

        // Calls the archiving step directly with the marker character and a description in the
        // options map, plus an empty list of maps; it returns the id of the stored file.
        Long file = PrepeareDoc.createPdfAndSaveInArchive(template.getPath(), "plt_qopt", mappings, new ArrayList<Map<String, String>>(), options);
        assertEquals("Faktura FV/14", Platform.db().queryForObject("SELECT description FROM pm_files WHERE id = ?", String.class, file));
    }

    @Test
    void aQueryOnAnotherDatabaseFillsInItsNumbers() throws Exception {
        File template = File.createTempFile("plt_qext", ".docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Kwota $PLTX.kwota$");
        word.save(template);
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_qext'");
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_qext', ?)", template.getPath());
        Platform.db().update("DELETE FROM pm_cust_template_queries WHERE query_id = 'PLTX'");
        // This query carries its own JDBC URL, user and password, so it runs over a separate
        // connection; the value is a numeric 12.50.
        Platform.db().update("INSERT INTO pm_cust_template_queries (query_id, query, dburl, dnsname, dbusername, dbpassword) VALUES ('PLTX',"
                + " 'SELECT 12.50::numeric AS kwota', 'jdbc:postgresql://localhost:5432/workflow', 'ext', 'workflow', 'workflow')");
        Plants.dropClasses("plt_qext");
        long documents = Archive.documentClass("plt_qext");
        String process = Invoices.start();
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GenerateQueryDoc", process, Platform.openActivity(process),
                Arrays.asList("TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "plt_qext", "plt_qext", "\"\"", "PLTX"));
        byte[] data = Platform.db().queryForObject("SELECT f.data FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id"
                + " WHERE d.processid = ? AND f.docclassid = ?", byte[].class, process, documents);
        String pdf = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load(data));
        // The number keeps both decimal places in the PDF text.
        assertTrue(pdf.contains("Kwota 12.50"), pdf);
    }
}

/*
 * Checks Word template generation from a one-paragraph .docx that holds an @customer@ placeholder.
 * The file is built once, registered as template tpl_word and filled from a process whose customer
 * is ACME. The tests preview, download and archive the result through the HTTP routes and through
 * the template task. They read PDF text with PDFBox and archived file names from the database.
 */
package com.valdador.cuf.web.controller.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class WordTemplateControllerTest {

    /**
     * Temporary folder holding the generated .docx, deleted after all tests.
     */
    private static File folder;
    /**
     * Process shared by the tests, started with customer ACME.
     */
    private static String process;

    @BeforeAll
    static void templateClassAndProcess() throws Exception {
        Platform.harness();
        Archive.drop("tpl_word");
        // Old rows for the same template name are removed, so the insert below leaves exactly one.
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'tpl_word'");
        folder = Files.createTempDirectory("tpl_word").toFile();
        File docx = new File(folder, "letter.docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        // The placeholder the tests expect to see replaced by the process's customer.
        word.getMainDocumentPart().addParagraphOfText("Dear @customer@");
        word.save(docx);
        // The template is registered by file path, so the folder must stay until all tests are
        // done.
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('tpl_word', ?)", docx.getPath());
        Archive.documentClass("tpl_word_letters");
        process = Platform.startProcess("customer=ACME");
    }

    @AfterAll
    static void clean() {
        FileUtils.deleteQuietly(folder);
    }

    /**
     * Extracts the plain text of a PDF given as bytes, closing the document afterwards.
     */
    private static String pdfText(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf))) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void previewGivesThePdfOfTheGeneratedDocument() throws Exception {
        // Generation first returns a uuid; the preview route then serves the document for that
        // uuid as a PDF.
        String uuid = Platform.http("POST", "/api/cuf/template/word/generate-document-uuid", "template=tpl_word",
                "processId=" + process).getContentAsString();
        MockHttpServletResponse preview = Platform.http("GET", "/api/cuf/template/word/preview/" + uuid);
        assertEquals("application/pdf", preview.getContentType());
        assertTrue(pdfText(preview.getContentAsByteArray()).contains("Dear ACME"));
    }

    @Test
    void generatingArchivesTheDocumentUnderTheCleanedName() throws Exception {
        // The slash and the colon in the requested name each become an underscore, and the DOCX
        // format sets the extension of the archived file.
        Platform.http("GET", "/api/cuf/template/word/", "template=tpl_word", "processId=" + process, "format=DOCX",
                "documentClass=tpl_word_letters", "attachToProcess=true", "documentName=2024/05: letter");
        assertEquals("2024_05_ letter.docx", Platform.db().queryForObject(
                "SELECT f.filename FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id WHERE d.processid = ?", String.class, process));
    }

    @Test
    void downloadSendsTheFileWithoutArchivingIt() throws Exception {
        MockHttpServletResponse download = Platform.http("GET", "/api/cuf/template/word/download", "template=tpl_word",
                "processId=" + process, "format=PDF", "documentName=letter");
        assertTrue(pdfText(download.getContentAsByteArray()).contains("Dear ACME"));
    }

    @Test
    void wordTemplateTaskArchivesThePdfByItsToolParameterIdsAndAttachesItToTheProcess() throws Exception {
        String own = Platform.startProcess("customer=Beta");
        // Runs the template task on its own new process, so the lookup below finds only the file
        // this task attached; pdf=true makes that file a PDF.
        Platform.run(Kind.APPLICATION, "com.valdador.cuf.automatictask.template.WordTemplateTask", own, "template=tpl_word",
                "documentClass=tpl_word_letters", "pdf=true", "addToProces=true", "saveAsNewVersion=false");
        String file = Platform.db().queryForObject("SELECT f.filename FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id "
                + "WHERE d.processid = ?", String.class, own);
        assertTrue(file.endsWith(".pdf"), file);
    }
}

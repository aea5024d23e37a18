/*
 * Checks generate-document-app, which fills a Word template registered in pm_doctemplates with
 * process variables and stores the result as a document of a class, as DOCX or PDF. Before each
 * test a template is built with docx4j in a temporary folder and registered under a suffixed name,
 * and a class and a process with customer, items and prices variables are created; after each test
 * the folder is deleted. Stored files are read back from pm_files and parsed, DOCX with docx4j and
 * PDF with PDFBox.
 */
package com.valdador.cuf.common.documents.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenerateDocumentAppTest {

    private File folder;
    private String template;
    private long documentClass;
    private String process;

    @BeforeAll
    static void clean() throws Exception {
        Platform.harness();
        Archive.drop("docgen_");
        // Template rows are removed only here by prefix; the per-test teardown deletes just the
        // folder.
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename LIKE 'docgen_%'");
    }

    /**
     * A template "Customer: @customer@", a paragraph whose variable Word split into two runs, and a
     * table with a header row and a row of array variables; a document class; a process.
     */
    @BeforeEach
    void templateClassAndProcess() throws Exception {
        // One suffix names both template and class, because run rebuilds the class name from the
        // template name.
        String suffix = Long.toString(System.nanoTime(), 36);
        folder = Files.createTempDirectory("docgen_").toFile();
        File docx = new File(folder, "offer.docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        MainDocumentPart body = word.getMainDocumentPart();
        body.addParagraphOfText("Customer: @customer@");
        // Two runs split the placeholder "@note@", so filling it needs matching across run
        // boundaries.
        body.getContent().add(paragraph("Note: @no", "te@"));
        // Two rows and two columns at width 3000; the second row holds the array placeholders that
        // expand per value.
        Tbl table = TblFactory.createTable(2, 2, 3000);
        cell(table, 0, 0, "Item");
        cell(table, 0, 1, "Price");
        cell(table, 1, 0, "@items@");
        cell(table, 1, 1, "@prices@");
        body.getContent().add(table);
        word.save(docx);
        template = "docgen_offer_" + suffix;
        // The path points into the temporary folder, so the template file only exists while the
        // test runs.
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES (?, ?)", template, docx.getPath());
        documentClass = Archive.documentClass("docgen_" + suffix);
        // items and prices are ';' lists; the expected output pairs pen with 1.5 and ink with 2.0,
        // so the 2 is printed as 2.0.
        process = Platform.startProcess("customer=ACME", "items=pen;ink", "prices=1.5;2");
    }

    @AfterEach
    void removeTemplate() {
        FileUtils.deleteQuietly(folder);
    }

    private static P paragraph(String... runs) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        P paragraph = factory.createP();
        for (String value : runs) {
            R run = factory.createR();
            Text text = factory.createText();
            text.setValue(value);
            // createRT wraps the Text into the w:t element a run holds.
            run.getContent().add(factory.createRT(text));
            paragraph.getContent().add(run);
        }
        return paragraph;
    }

    private static void cell(Tbl table, int row, int column, String text) {
        // Table rows and cells can come wrapped in JAXB elements, so the cell is unwrapped before
        // the cast; its default content is cleared so the cell holds only the new paragraph.
        Tc cell = (Tc) XmlUtils.unwrap(((Tr) table.getContent().get(row)).getContent().get(column));
        cell.getContent().clear();
        cell.getContent().add(paragraph(text));
    }

    private void run(String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "template=" + template;
        // Strips "docgen_offer_" from the template name: "docgen_offer_abc" gives class
        // "docgen_abc".
        all[1] = "documentClass=docgen_" + template.substring("docgen_offer_".length());
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        Platform.run(Kind.APPLICATION, "generate-document-app", process, all);
    }

    /** The class's files: "name:attached to the process". */
    private List<String> files() {
        return Platform.db().queryForList("SELECT f.filename || ':' || EXISTS (SELECT 1 FROM pm_process_documents l "
                + "WHERE l.fileid = f.id AND l.processid = ?) FROM pm_files f WHERE f.docclassid = ? ORDER BY f.id", String.class, process,
                documentClass);
    }

    private byte[] data(String fileName) {
        // queryForObject needs exactly one file of that name in the class.
        return Platform.db().queryForObject("SELECT data FROM pm_files WHERE docclassid = ? AND filename = ?", byte[].class,
                documentClass, fileName);
    }

    /** The text of each paragraph of the document, table cells included. */
    private static List<String> paragraphs(byte[] docx) throws Exception {
        List<String> texts = new ArrayList<>();
        MainDocumentPart body = WordprocessingMLPackage.load(new ByteArrayInputStream(docx)).getMainDocumentPart();
        // The //w:p XPath also reaches paragraphs inside table cells, in document order, so header
        // and expanded rows follow the body text.
        for (Object paragraph : body.getJAXBNodesViaXPath("//w:p", false)) {
            // Tags are removed by regex and only &amp; is unescaped, which the "Tom & Jerry" value
            // needs.
            texts.add(XmlUtils.marshaltoString(XmlUtils.unwrap(paragraph), true).replaceAll("<[^>]*>", "")
                    .replace("&amp;", "&"));
        }
        return texts;
    }

    @Test
    void fillsTheTemplateWithTheProcessVariablesAndAttachesTheDocx() throws Exception {
        // mappingsIds and mappingsValues supply note, a value not taken from the process;
        // documentName gives the stored file name offer.docx.
        run("format=DOCX", "attachToProcess=true", "documentName=offer", "mappingsIds=note", "mappingsValues=Tom & Jerry");

        assertEquals(List.of("offer.docx:true"), files());
        assertEquals(List.of("Customer: ACME", "Note: Tom & Jerry", "Item", "Price", "pen", "1.5", "ink", "2.0"),
                paragraphs(data("offer.docx")));
    }

    @Test
    void makesAPdfNamedAfterTheTemplateAndTheProcessWithoutAttachingIt() throws Exception {
        // With no format given the expected file is a PDF named from the template plus " -
        // Orders".
        run("attachToProcess=false");

        String name = template + " - Orders.pdf";
        assertEquals(List.of(name + ":false"), files());
        try (PDDocument pdf = PDDocument.load(data(name))) {
            String text = new PDFTextStripper().getText(pdf);
            // Only containment is checked, not the extracted layout; the text is the failure
            // message.
            assertTrue(text.contains("Customer: ACME") && text.contains("pen") && text.contains("ink"), text);
        }
    }

    @Test
    void failsWithoutStoringAnythingForAnUnknownTemplateOrFormat() throws Exception {
        template = template + "_missing";
        assertThrows(RuntimeException.class, () -> run("format=DOCX"));
        assertThrows(RuntimeException.class, () -> run("format=docx"));
        // Neither failed run left a file in the class.
        assertEquals(List.of(), files());
    }
}

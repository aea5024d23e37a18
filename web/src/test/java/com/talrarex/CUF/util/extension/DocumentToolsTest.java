/*
 * Tests the testowanie application, which fills a Word template with process variables and stores
 * the rendered PDF in document class "klasa", and also tests the project file builders. The
 * template tests write a docx at a fixed path, create "klasa" only if it is absent (and drop it
 * only in that case), start a process with variable customer, and run the application with that
 * process id. The MPPBuilder test points a Shark property at a local FileServer and reads back the
 * bytes the builder returns. The MSPProject test checks the in-memory project file without any
 * server.
 */
package com.talrarex.CUF.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.CUF.util.extension.msproject.MPPBuilder;
import com.talrarex.CUF.util.extension.msproject.MSPProject;
import com.talrarex.CUF.util.extension.msproject.MSPTask;
import com.talrarex.CUF.util.extension.msproject.MSProjectException;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.tools.FileServer;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/** The template-to-PDF test application (testowanie) and the MS Project file builders. */
class DocumentToolsTest {

    /** testowanie reads its fixed template "C:\docTpl.docx" (here a file of that name in the working folder) into class "klasa". */
    @Test
    void testowanieArchivesThePdfOfItsFixedTemplateForTheProcess() throws Exception {
        Platform.harness();
        File template = new File("C:\\docTpl.docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        // The @customer@ placeholder is expected to be replaced by the value given at process
        // start, giving "Klient cuf ACME".
        word.getMainDocumentPart().addParagraphOfText("Klient @customer@");
        word.save(template);
        // madeClass is true when no class of this name exists yet; an existing class is reused by
        // its lowest id and is never dropped.
        boolean madeClass = Platform.db().queryForList("SELECT id FROM pm_docclasses WHERE docclassname = 'klasa'").isEmpty();
        long documentClass = madeClass ? Archive.documentClass("klasa")
                : Platform.db().queryForObject("SELECT min(id) FROM pm_docclasses WHERE docclassname = 'klasa'", Long.class);
        String process = Platform.startProcess("customer=cuf ACME");
        try {
            Platform.run(Kind.APPLICATION, "com.talrarex.CUF.util.extension.testowanie", process, "parameter=" + process);
            // Only the newest PDF in the class is read, so PDFs left by earlier runs do not
            // matter; get(0) fails if none was stored.
            List<byte[]> pdfs = Platform.db().queryForList("SELECT data FROM pm_files WHERE docclassid = ? AND filename LIKE '%.pdf' "
                    + "ORDER BY id DESC LIMIT 1", byte[].class, documentClass);
            try (PDDocument pdf = PDDocument.load(pdfs.get(0))) {
                assertTrue(new PDFTextStripper().getText(pdf).contains("Klient cuf ACME"));
            }
        } finally {
            // Runs on failure too, so the fixed-path template never stays behind for the
            // missing-template test.
            template.delete();
            if (madeClass) {
                Archive.drop("klasa");
            }
        }
    }

    @Test
    void testowanieFailsWhenItsTemplateIsMissing() throws Exception {
        Platform.harness();
        // Makes sure the template is absent; delete() returns false if it already was, and that
        // result is ignored.
        new File("C:\\docTpl.docx").delete();
        String process = Platform.startProcess("customer=cuf ACME");
        assertThrows(Exception.class, () -> Platform.run(Kind.APPLICATION, "com.talrarex.CUF.util.extension.testowanie", process,
                "parameter=" + process));
    }

    /** FOP refuses a table cell without a paragraph: the failed rendering makes no document. */
    @Test
    void testowanieFailsWhenThePdfCannotBeRendered() throws Exception {
        Platform.harness();
        File template = new File("C:\\docTpl.docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Klient @customer@");
        // A row holding one empty cell, added after the paragraph.
        Tr row = Context.getWmlObjectFactory().createTr();
        row.getContent().add(Context.getWmlObjectFactory().createTc());
        Tbl table = Context.getWmlObjectFactory().createTbl();
        table.getContent().add(row);
        word.getMainDocumentPart().getContent().add(table);
        word.save(template);
        boolean madeClass = Platform.db().queryForList("SELECT id FROM pm_docclasses WHERE docclassname = 'klasa'").isEmpty();
        if (madeClass) {
            Archive.documentClass("klasa");
        }
        String process = Platform.startProcess("customer=cuf ACME");
        try {
            assertThrows(Exception.class, () -> Platform.run(Kind.APPLICATION, "com.talrarex.CUF.util.extension.testowanie", process,
                    "parameter=" + process));
        } finally {
            template.delete();
            // Drops the class only if this test created it, keeping any class that existed before.
            if (madeClass) {
                Archive.drop("klasa");
            }
        }
    }

    /**
     * Start is three days before now (86,400,000 ms is one day) and end is now. Children are added
     * in the order given, and a null resource or percentage is passed through unchanged.
     */
    private static MSPTask task(String name, String resource, Double done, MSPTask... children) {
        MSPTask task = new MSPTask();
        task.setName(name);
        task.setResourceName(resource);
        task.setPercentageComplete(done);
        task.setStartDate(new Date(System.currentTimeMillis() - 86_400_000L * 3));
        task.setEndDate(new Date());
        task.getChildren().addAll(List.of(children));
        return task;
    }

    @Test
    void mppBuilderSendsTheTaskTreeToTheMsProjectServiceAndReturnsItsFile() throws Exception {
        Platform.harness();
        try (FileServer service = new FileServer()) {
            // The service URL is read from this Shark property, so changing it redirects the
            // builder to the local server.
            Shark.getInstance().getProperties().setProperty("MSProjectServiceUrl", service.url() + "MSPService.svc");
            byte[] file = new MPPBuilder().buildProject(List.of(task("cuf Umowa", "anna", 0.5, task("cuf Projekt", "jan", 1.0)),
                    task("cuf Aneks", null, null))).readAllBytes();
            // The returned bytes are read as UTF-8 XML and searched for the task fields in the
            // order Name, PercentageComplete, ResourceName.
            String sent = new String(file, StandardCharsets.UTF_8);
            assertTrue(sent.contains("<Name>cuf Umowa</Name><PercentageComplete>0.5</PercentageComplete><ResourceName>anna</ResourceName>"),
                    sent);
            assertTrue(sent.contains("<Children><MSPTaskDto><Name>cuf Projekt</Name>"), sent);
            // A task with no percentage and no resource shows no PercentageComplete element and an
            // empty ResourceName element.
            assertTrue(sent.contains("<Name>cuf Aneks</Name><ResourceName></ResourceName>"), sent);

            Shark.getInstance().getProperties().setProperty("MSProjectServiceUrl", service.url() + "none.svc");
            // A URL the server does not serve must surface as MSProjectException.
            assertThrows(MSProjectException.class, () -> new MPPBuilder().buildProject(List.of(task("cuf x", null, null))));
        } finally {
            // Removed so the redirected URL does not leak into later tests that read this
            // property.
            Shark.getInstance().getProperties().remove("MSProjectServiceUrl");
        }
    }

    @Test
    void msProjectFileHoldsTheTaskTreeWithItsResourcesOnce() throws Exception {
        MSPProject project = new MSPProject();
        project.addTask(task("cuf Umowa", "anna", 0.5, task("cuf Projekt", "anna", 1.0), task("cuf Opinia", "jan", null)));
        // Tasks are listed parent first, then its children in order; the children are also
        // reachable through their parent.
        assertEquals(List.of("cuf Umowa", "cuf Projekt", "cuf Opinia"), project.getProjectFile().getTasks().stream()
                .map(t -> t.getName()).toList());
        assertEquals(List.of("cuf Projekt", "cuf Opinia"), project.getProjectFile().getTasks().get(0).getChildTasks().stream()
                .map(t -> t.getName()).toList());
        // anna is the resource of two tasks but appears once, and resources keep the order in
        // which they first occur.
        assertEquals(List.of("anna", "jan"), project.getProjectFile().getResources().stream().map(r -> r.getName()).toList());
    }
}

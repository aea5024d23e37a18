/*
 * Checks run-document-class-action-app, which calls the handlers registered in pm_docclassactions
 * for one event on the process's documents of the listed classes. Recorder is registered by class
 * name for both classes and appends "file:event" for each call to a static list, so the test sees
 * which documents were reached and that an unknown event reaches none.
 */
package com.valdador.cuf.common.documents.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.archive.DocumentClassActionHandler;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RunDocumentClassAcionTest {

    /** A document-class action that records the documents it ran for. */
    public static class Recorder implements DocumentClassActionHandler {

        /**
         * Static so the test can read what any instance recorded; it is never cleared, so the
         * expected sizes hold only while this is its one test.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void handle(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) {
            calls.add(document.getFile().getFileName() + ":" + eventType);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
        Archive.drop("t_run_");
    }

    @Test
    void runsTheActionsOfTheListedClassesOnTheProcessDocuments() throws Exception {
        long invoices = Archive.documentClass("t_run_invoices");
        long others = Archive.documentClass("t_run_others");
        for (long documentClass : new long[] {invoices, others}) {
            // Both classes get the handler, so only the documentClasses filter keeps b.pdf out.
            Platform.db().update("INSERT INTO pm_docclassactions (docclassid, eventtype, value) VALUES (?, 'CHANGE_PROCESS_DATA', ?)",
                    documentClass, Recorder.class.getName());
        }
        String process = Platform.startProcess();
        Archive.add(invoices, "a.pdf", process, null, Collections.emptyMap());
        Archive.add(others, "b.pdf", process, null, Collections.emptyMap());
        // The spaces around the id are expected to be tolerated.
        Platform.run(Kind.APPLICATION, "run-document-class-action-app", process, "documentClasses= " + invoices + " ",
                "srcAction=CHANGE_PROCESS_DATA");
        assertEquals(List.of("a.pdf:CHANGE_PROCESS_DATA"), Recorder.calls);
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, "run-document-class-action-app", process,
                "documentClasses=" + invoices, "srcAction=NO_SUCH_EVENT"));
        // The failed run called the handler no more times.
        assertEquals(1, Recorder.calls.size());
    }
}

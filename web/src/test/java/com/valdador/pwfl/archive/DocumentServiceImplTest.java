/*
 * Exercises the DocumentService bean from the Spring context on a fresh document class with one
 * Number index per test. It checks that index values and the expired flag are written, and that a
 * whole version chain is deleted, reading results back through the service and direct database
 * queries. Service calls run inside Archive.inTransaction.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.util.SpringContext;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 003's DocumentServiceImpl as the program's DocumentService. */
class DocumentServiceImplTest {

    /**
     * Per-test document class and its Number index id, set before each test.
     */
    private long documentClass;
    private long number;

    @BeforeAll
    static void clean() throws Exception {
        Platform.harness();
        Archive.drop("arch_");
    }

    @BeforeEach
    void documentClass() {
        // A base-36 nanoTime suffix gives each test its own class; the arch_ prefix lets clean()
        // drop them all on the next run.
        documentClass = Archive.documentClass("arch_" + Long.toString(System.nanoTime(), 36), "Number");
        number = Archive.index(documentClass, "Number");
    }

    private static DocumentService service() {
        return SpringContext.getBean(DocumentService.class);
    }

    @Test
    void updateDocumentWritesTheIndexesAndTheExpiredFlag() throws Exception {
        WfDocument added = Archive.add(documentClass, "arch_a.txt", null, null, Map.of(number, "A/1"));
        // Reads the document back in the same transaction to see the stored values.
        WfDocument changed = Archive.inTransaction(() -> {
            WfDocument document = service().getDocument(added.getId(), documentClass);
            document.getIndexById(number).setValue("A/2");
            document.setExpired(true);
            service().updateDocument(document);
            return service().getDocument(added.getId(), documentClass);
        });
        assertEquals("A/2", changed.getIndexById(number).getValue());
        assertTrue(changed.isExpired());
        // The expired flag is stored as 1 in the class's index table.
        assertEquals(1, Platform.db().queryForObject("SELECT expired FROM pm_idx000" + documentClass + " WHERE id = ?",
                Integer.class, added.getId()));
    }

    @Test
    void deleteAllDocumentVersionsRemovesTheWholeChainFromTheNewestVersion() throws Exception {
        WfDocument first = Archive.add(documentClass, "arch_b.txt", null, null, Map.of(number, "B/1"));
        // Builds a three-version chain; the second version is loaded by its id before the third is
        // added.
        long second = Archive.newVersion(first, "b2", Map.of());
        long third = Archive.newVersion(Archive.inTransaction(() -> service().getDocument(second)), "b3", Map.of());
        Archive.inTransaction(() -> {
            // Loading by the first file's id is expected to return the newest version, the third.
            WfDocument newest = service().getDocument(first.getFile().getId());
            assertEquals(third, newest.getFile().getId());
            service().deleteAllDocumentVersions(newest);
            return null;
        });
        // No file of the class remains, so all three versions are gone.
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class,
                documentClass));
    }
}

/*
 * Helpers that set up archive data for tests. Document classes and their indexes are inserted
 * straight into the tables, while documents and new file versions go through the platform's
 * DocumentService and FileService inside a Spring transaction. documentClass returns the class id
 * that add and index build on, and index returns the ids that key the index maps given to add and
 * newVersion. drop removes everything under a class-name prefix, deleting dependent rows before
 * the rows they refer to.
 */
package com.valdador.cuf.common.documents;

import com.talrarex.web.Platform;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Test data in the archive: document classes in the tables, documents through the platform's services. */
public final class Archive {

    public static <T> T inTransaction(Supplier<T> work) throws Exception {
        Platform.harness();
        // TransactionTemplate runs the supplier inside a transaction of the context's
        // PlatformTransactionManager and returns its value. harness is called first, before any
        // bean is looked up.
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    /** A class with indexes given as "name" (STRING) or "name:TYPE"; returns its id. */
    public static long documentClass(String name, String... indexes) {
        long id = Platform.db().queryForObject("INSERT INTO pm_docclasses (docclassname) VALUES (?) RETURNING id", Long.class, name);
        for (String index : indexes) {
            // Appending :STRING supplies the default type. 'name' becomes name, STRING, while
            // 'total:NUMBER' splits into total, NUMBER, STRING, and the third part is ignored.
            String[] nameAndType = (index + ":STRING").split(":");
            Platform.db().update("INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) VALUES (?, ?, ?)", id,
                    nameAndType[0], nameAndType[1]);
        }
        return id;
    }

    public static long index(long classId, String name) {
        return Platform.db().queryForObject("SELECT id FROM pm_docclassindexes WHERE docclassid = ? AND indexname = ?", Long.class,
                classId, name);
    }

    /** A new document attached to the process (added in the activity, when one is given). */
    public static WfDocument add(long classId, String fileName, String processId, String activityId, Map<Long, Object> indexes)
            throws Exception {
        return inTransaction(() -> {
            DocumentDefinition definition = new DocumentDefinition();
            definition.setDocumentClassId(classId);
            definition.setFileName(fileName);
            definition.setUserName("admin");
            definition.setIndexes(indexes);
            // The file's content is its own name, as UTF-8 bytes.
            definition.setInputStream(new ByteArrayInputStream(fileName.getBytes(StandardCharsets.UTF_8)));
            // With an activity, the document is added without a process and attached afterwards in
            // that activity. Without one, it is tied to the process directly.
            definition.setProcessId(activityId == null ? processId : null);
            WfDocument document = SpringContext.getBean(DocumentService.class).addDocument(definition);
            if (activityId != null) {
                SpringContext.getBean(DocumentService.class).attachDocumentToProcess(document, "admin", processId, activityId, false);
            }
            return document;
        });
    }

    /** Checks in a new version of the document's file with the given bytes and index values; returns the new file's id. */
    public static long newVersion(WfDocument document, String content, Map<Long, Object> indexes) throws Exception {
        return inTransaction(() -> {
            FileService files = SpringContext.getBean(FileService.class);
            // The file is checked out first and then checked in with the new bytes. The third
            // argument to checkIn is v- followed by the content.
            files.checkOut(document.getFile().getId(), "admin");
            DocumentDefinition definition = new DocumentDefinition();
            definition.setIndexes(indexes);
            definition.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            return files.checkIn(definition, document.getFile().getId(), "v-" + content);
        });
    }

    /** Removes the classes whose names start with the prefix, with their documents. */
    public static void drop(String prefix) {
        List<Long> classes = Platform.db().queryForList("SELECT id FROM pm_docclasses WHERE docclassname LIKE ?", Long.class, prefix + "%");
        for (Long id : classes) {
            // This subquery text is reused by the following deletes to select the class's files.
            String files = "SELECT id FROM pm_files WHERE docclassid = " + id;
            // Process links and file versions are deleted before pm_files, and the indexes and
            // actions before the class row, so each row goes only after the rows that point to it.
            Platform.db().update("DELETE FROM pm_process_documents WHERE fileid IN (" + files + ")");
            // The class's index table is named pm_idx000 followed by the class id.
            Platform.db().update("DROP TABLE IF EXISTS pm_idx000" + id);
            Platform.db().update("DELETE FROM pm_file_versions WHERE fileid IN (" + files + ")");
            Platform.db().update("DELETE FROM pm_files WHERE docclassid = ?", id);
            Platform.db().update("DELETE FROM pm_docclassactions WHERE docclassid = ?", id);
            Platform.db().update("DELETE FROM pm_docclassindexes WHERE docclassid = ?", id);
            Platform.db().update("DELETE FROM pm_docclasses WHERE id = ?", id);
        }
    }

    /**
     * The private constructor leaves only the static helpers for use.
     */
    private Archive() {
    }
}

/* Stand-in for the workflow platform (see README): stores uploaded files as new documents and attaches files to processes,
 * each in its own transaction; a definition already stored gives the file stored then: one definition, one file. A new
 * document is then handed to the project's DocumentActions, which run its class's new-document actions. */
package com.valdador.pwfl.archive;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentUploadResult;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class FileSaver {

    private final ArchiveStorage storage;
    private final PlatformTransactionManager transactionManager;

    @Autowired
    FileSaver(ArchiveStorage storage, PlatformTransactionManager transactionManager) {
        this.storage = storage;
        this.transactionManager = transactionManager;
    }

    /**
     * Stores the file as a new document of the definition's class (as a new version of the
     * document with the same name when saveAsNewVersion is set), attached to the definition's
     * process and activity, if any; the file returned is no longer tied to the session.
     */
    public WfFile addFile(final DocumentDefinition definition) {
        return new TransactionTemplate(transactionManager).execute(status -> {
            DocumentClass documentClass = storage.documentClass(definition.getDocumentClassId());
            WfFile file = definition.getStoredFile();
            if (file == null && Boolean.TRUE.equals(definition.getSaveAsNewVersion())) {
                WfFile sameName = storage.findNewestByName(documentClass.getId(), definition.getFileName(), definition.getProcessId());
                if (sameName != null) {
                    file = storage.addVersion(sameName, definition, null);
                }
            }
            if (file == null) {
                file = storage.addFile(documentClass, definition);
                runNewDocumentActions(documentClass.getId(), file.getId(), definition.getProcessId(), definition.getActivityId());
            }
            if (definition.getProcessId() != null) {
                storage.attach(file, definition.getUserName(), definition.getProcessId(), definition.getActivityId());
            }
            definition.setStoredFile(file);
            return file;
        });
    }

    /**
     * Once the document is committed, DocumentActions runs its class's actions with a handler type for a new
     * document in the process (without a process: in the archive), in a transaction of their own; a failing
     * action is logged and leaves the document stored.
     */
    private void runNewDocumentActions(Long documentClassId, Long fileId, String processId, String activityId) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                TransactionTemplate own = new TransactionTemplate(transactionManager);
                own.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                try {
                    own.execute(status -> processId == null
                            ? new PlusClassLoader().executeClassMethod("com.talrarex.util.documents.DocumentActions",
                                    "executeNewDocInArchiveActions",
                                    new Object[] {documentClassId.toString(), new DocumentUploadResult(fileId)},
                                    new Class<?>[] {String.class, DocumentUploadResult.class})
                            : new PlusClassLoader().executeClassMethod("com.talrarex.util.documents.DocumentActions",
                                    "executeNewDocInProcessActions",
                                    new Object[] {documentClassId.toString(), new DocumentUploadResult(fileId), processId, activityId},
                                    new Class<?>[] {String.class, DocumentUploadResult.class, String.class, String.class}));
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger(FileSaver.class).error("The new-document actions of file " + fileId + " failed", e);
                }
            }
        });
    }

    /** Attaches the file to the process (added in the activity, when one is given) unless it is already. */
    public void attachFileToProcess(final Long fileId, final String userName, final String processId, final String activityId) {
        new TransactionTemplate(transactionManager).execute(status -> {
            storage.attach(storage.requiredFile(fileId), userName, processId, activityId);
            return null;
        });
    }
}

/* Stand-in for the workflow platform (see README): storing, changing, deleting and attaching archive documents
 * (implemented by the project's own DocumentServiceImpl of 003; the newer platform's members are the default methods). */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import org.springframework.transaction.annotation.Transactional;

public interface DocumentService {

    WfDocument addDocument(DocumentDefinition definition);

    /**
     * As addDocument, telling also whether the document was stored as a new version of one
     * already there (the stored file has a previous version).
     */
    @Transactional
    default AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition) {
        WfDocument document = addDocument(definition);
        WfFileVersion version = document.getVersion();
        return AddDocumentResultMeta.builder().document(document)
                .savedAsNewVersion(version != null && version.getParentFile() != null).build();
    }

    void updateDocument(WfDocument document);

    void deleteAllDocumentVersions(WfDocument document);

    /** Attaches the document; with executeActions, then runs its class's ADD_DOCUMENT_TO_PROCESS actions. */
    @Transactional
    default void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId,
            boolean executeActions) {
        attachDocumentToProcess(document, userName, processId, activityId);
        if (executeActions) {
            ServiceFactory.getDocumentClassActionService().executeProcessActions(document,
                    DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, processId, activityId);
        }
    }

    /** Attaches the document without running its class's actions. */
    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

    /** Attaches the document (a row of the class's index table) of the class, without running the class's actions. */
    void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId);

    void detachDocumentFromProcess(WfDocument document, String processId);

    void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

    /** @return the document with that id in the class */
    WfDocument getDocument(Long documentId, Long documentClassId);

    /** The document of the file. */
    WfDocument getDocument(Long fileId);

    /** Deletes the document (all its versions, index values and process links). */
    void deleteDocument(WfDocument document);
}

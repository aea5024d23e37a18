/* Stand-in for the workflow platform (see README): storing, changing, deleting and attaching archive documents. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface DocumentService {

    WfDocument addDocument(DocumentDefinition definition);

    /** As addDocument, telling also whether the document was stored as a new version of one already there. */
    AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition);

    void updateDocument(WfDocument document);

    void deleteAllDocumentVersions(WfDocument document);

    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId, boolean executeActions);

    /** Attaches the document without running its class's actions. */
    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

    /** Attaches the document (the stand-in's document id is its newest file's id) of the class, without running the class's actions. */
    void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId);

    void detachDocumentFromProcess(WfDocument document, String processId);

    /** @return the document with that id in the class */
    WfDocument getDocument(Long documentId, Long documentClassId);

    /** The document of the file. */
    WfDocument getDocument(Long fileId);

    /** Deletes the document (all its versions, index values and process links). */
    void deleteDocument(WfDocument document);
}

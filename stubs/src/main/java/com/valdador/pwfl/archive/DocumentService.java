/* Stand-in for the workflow platform (see README): storing, changing, deleting and attaching archive documents. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface DocumentService {

    WfDocument addDocument(DocumentDefinition definition);

    void updateDocument(WfDocument document);

    void deleteAllDocumentVersions(WfDocument document);

    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId, boolean executeActions);

    void detachDocumentFromProcess(WfDocument document, String processId);

    /** @return the document with that id in the class */
    WfDocument getDocument(Long documentId, Long documentClassId);

    /** Attaches the document to the process (in the activity, when one is given), running no actions. */
    void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);
}

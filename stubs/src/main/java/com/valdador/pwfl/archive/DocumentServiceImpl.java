/* Stand-in for the workflow platform (see README): storing, changing, deleting and attaching archive documents. */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentServiceImpl implements DocumentService {

    @Autowired
    private ArchiveStorage storage;

    @Autowired
    private DocumentClassActionService documentClassActionService;

    /**
     * Stores the definition's bytes and index values as a new document of its class and attaches
     * it to the definition's process, if any. With saveAsNewVersion, a document of the class with
     * the same file name (attached to that process, when one is given) gets a new version instead.
     */
    @Override
    public WfDocument addDocument(DocumentDefinition definition) {
        return addDocumentWithMetaResult(definition).getDocument();
    }

    @Override
    public AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition) {
        DocumentClass documentClass = storage.documentClass(definition.getDocumentClassId());
        if (Boolean.TRUE.equals(definition.getSaveAsNewVersion())) {
            WfFile sameName = storage.findNewestByName(documentClass.getId(), definition.getFileName(), definition.getProcessId());
            if (sameName != null) {
                WfFile version = storage.addVersion(sameName, definition, null);
                definition.setStoredFile(version);
                return AddDocumentResultMeta.builder().document(storage.toDocument(version)).savedAsNewVersion(true).build();
            }
        }
        WfFile file = storage.addFile(documentClass, definition);
        definition.setStoredFile(file);
        if (definition.getProcessId() != null) {
            storage.attach(file, definition.getUserName(), definition.getProcessId(), null);
        }
        return AddDocumentResultMeta.builder().document(storage.toDocument(file)).savedAsNewVersion(false).build();
    }

    /** Writes the document's index values. */
    @Override
    public void updateDocument(WfDocument document) {
        Map<Long, Object> values = new LinkedHashMap<Long, Object>();
        for (IndexInfo index : document.getIndexes()) {
            values.put(index.getId(), index.getValue());
        }
        storage.updateIndexValues(document.getDocumentClassId(), document.getId(), values);
    }

    @Override
    public void deleteAllDocumentVersions(WfDocument document) {
        storage.deleteAllVersions(storage.requiredFile(document.getFile().getId()));
    }

    /**
     * Attaches the document to the process (added in the activity, when one is given); with
     * executeActions, then runs its class's ADD_DOCUMENT_TO_PROCESS actions.
     */
    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId,
            boolean executeActions) {
        storage.attach(storage.requiredFile(document.getFile().getId()), userName, processId, activityId);
        if (executeActions) {
            documentClassActionService.executeProcessActions(document, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, processId, activityId);
        }
    }

    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
        attachDocumentToProcess(document, userName, processId, activityId, false);
    }

    @Override
    public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId) {
        WfFile file = storage.requiredFile(documentId);
        if (!file.getDocumentClass().getId().equals(documentClassId)) {
            throw new IllegalArgumentException("Document " + documentId + " is not of class " + documentClassId);
        }
        storage.attach(file, userName, processId, activityId);
    }

    @Override
    public void detachDocumentFromProcess(WfDocument document, String processId) {
        storage.detach(storage.requiredFile(document.getFile().getId()), processId);
    }

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        WfFile file = storage.fileOfDocument(documentClassId, documentId);
        if (file == null) {
            throw new IllegalArgumentException("No document " + documentId + " in document class " + documentClassId);
        }
        return storage.toDocument(file);
    }

    @Override
    public WfDocument getDocument(Long fileId) {
        return storage.toDocument(storage.requiredFile(fileId));
    }

    @Override
    public void deleteDocument(WfDocument document) {
        storage.deleteAllVersions(storage.requiredFile(document.getFile().getId()));
    }
}

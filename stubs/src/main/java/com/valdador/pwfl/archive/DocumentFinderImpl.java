/* Stand-in for the workflow platform (see README): reading the documents attached to processes (pm_process_documents) with their index values. */
package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("sharkDocumentFinder")
@Transactional
public class DocumentFinderImpl implements DocumentFinder {

    @Autowired
    private ArchiveStorage storage;

    /** The newest version of each document attached to the process, in the order they were stored. */
    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {
        return storage.toDocuments(storage.filesOfProcess(processId, joins));
    }

    /**
     * A document attached to a process is there in each of its activities, whichever activity it
     * was added in (the link's addedHere flag records that), so these are the process's documents.
     */
    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {
        return storage.toDocuments(storage.filesOfProcess(processId, joins));
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        WfFile file = storage.file(fileId);
        List<WfDocument> documents = file == null ? java.util.Collections.<WfDocument>emptyList()
                : storage.toDocuments(java.util.Collections.singletonList(file));
        return documents.isEmpty() || !documents.get(0).getDocumentClassId().equals(documentClassId) ? null : documents.get(0);
    }
}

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
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        WfFile file = storage.fileOfDocument(documentClassId, documentId);
        return file == null ? null : storage.toDocument(file);
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        WfFile file = storage.file(fileId);
        List<WfDocument> documents = file == null ? java.util.Collections.<WfDocument>emptyList()
                : storage.toDocuments(java.util.Collections.singletonList(file));
        return documents.isEmpty() || !documents.get(0).getDocumentClassId().equals(documentClassId) ? null : documents.get(0);
    }

    @Override
    public com.valdador.pwfl.search.CountedResult<WfDocument> findByIndexes(Long documentClassId,
            List<com.valdador.pwfl.workflow.process.search.SimpleIndexFilter> filters, List<com.valdador.pwfl.search.Sorter> sorters,
            Integer start, Integer limit, String... joins) {
        List<WfDocument> found = new java.util.ArrayList<WfDocument>();
        for (WfDocument document : storage.toDocuments(storage.newestFilesOfClass(documentClassId))) {
            boolean matches = true;
            for (com.valdador.pwfl.workflow.process.search.SimpleIndexFilter filter : filters == null
                    ? java.util.Collections.<com.valdador.pwfl.workflow.process.search.SimpleIndexFilter>emptyList() : filters) {
                IndexInfo index = document.getIndexByName(filter.getIndex());
                matches &= filter.matches(index == null ? null : index.getValue());
            }
            if (matches) {
                found.add(document);
            }
        }
        int from = Math.min(start == null ? 0 : start, found.size());
        int to = limit == null ? found.size() : Math.min(from + limit, found.size());
        return new com.valdador.pwfl.search.CountedResult<WfDocument>(found.size(), new java.util.ArrayList<WfDocument>(found.subList(from, to)));
    }
}

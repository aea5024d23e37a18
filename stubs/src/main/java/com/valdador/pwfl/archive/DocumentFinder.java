/* Stand-in for the workflow platform (see README): reading archive documents; joins names WfFile associations to load with each file (e.g. "documentClass"). */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentFinder {

    List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

    List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

    /** The document with that id (row of the class's index table), or null. */
    WfDocument getDocument(Long documentId, Long documentClassId);

    /** The document of a file of the given class, or null. */
    WfDocument findByFileId(Long fileId, Long documentClassId);

    /** One page of the newest documents of the class whose index values (by index name) meet the filters, in the order stored. */
    com.valdador.pwfl.search.CountedResult<WfDocument> findByIndexes(Long documentClassId,
            List<com.valdador.pwfl.workflow.process.search.SimpleIndexFilter> filters, List<com.valdador.pwfl.search.Sorter> sorters,
            Integer start, Integer limit, String... joins);
}

/* Stand-in for the workflow platform (see README): reading the indexes of a document class. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.Sorter;

import java.util.List;

public interface DocumentClassIndexFinder {

    List<DocumentClassIndex> findByDocumentClass(Long documentClassId);

    List<DocumentClassIndex> findByDocumentClass(Long documentClassId, Sorter sorter);

    /** The index with that id, or null. */
    DocumentClassIndex get(Long indexId);
}

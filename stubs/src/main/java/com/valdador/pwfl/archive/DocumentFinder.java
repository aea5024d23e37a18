/* Stand-in for the workflow platform (see README): reading archive documents; joins names WfFile associations to load with each file (e.g. "documentClass"). */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentFinder {

    List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

    List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

    /** The document of a file of the given class, or null. */
    WfDocument findByFileId(Long fileId, Long documentClassId);
}

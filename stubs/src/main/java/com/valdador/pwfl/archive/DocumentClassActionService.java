/* Stand-in for the workflow platform (see README): running the actions of a document's class for an archive event. */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

public interface DocumentClassActionService {

    void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId);

    /** The same; savedAsNewVersion tells whether the document is a new version of one already there. */
    void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId,
            Boolean savedAsNewVersion);

    /** Runs the class's actions of an archive event (no process). */
    void executeArchiveActions(WfDocument document, DocumentEventTypes eventType);
}

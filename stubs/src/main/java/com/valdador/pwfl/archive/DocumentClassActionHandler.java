/* Stand-in for the workflow platform (see README): the code a document-class action runs. */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

public interface DocumentClassActionHandler {

    void handle(WfDocument document, DocumentEventTypes eventType, String processId, String activityId);
}

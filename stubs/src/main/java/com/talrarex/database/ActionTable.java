/* Stand-in for the workflow platform (see README): an action of a document class for an archive event (pm_docclassactions). */
package com.talrarex.database;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

public class ActionTable {

    private final DocumentHandlerTypes handlerType;

    public ActionTable(DocumentHandlerTypes handlerType) {
        this.handlerType = handlerType;
    }

    public DocumentHandlerTypes getHandlerType() {
        return handlerType;
    }
}

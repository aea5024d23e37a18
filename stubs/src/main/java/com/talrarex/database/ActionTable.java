/* Stand-in for the workflow platform (see README): an action of a document class for an archive event (pm_docclassactions). */
package com.talrarex.database;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

public class ActionTable {

    private final DocumentHandlerTypes handlerType;
    private Long id;
    private Long docclassId;

    public ActionTable(DocumentHandlerTypes handlerType) {
        this.handlerType = handlerType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDocclassId() {
        return docclassId;
    }

    public void setDocclassId(Long docclassId) {
        this.docclassId = docclassId;
    }

    public DocumentHandlerTypes getHandlerType() {
        return handlerType;
    }
}

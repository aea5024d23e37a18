/* Stand-in for the workflow platform (see README): an archive event on a document. */
package com.talrarex.util.documents;

import com.talrarex.util.DocumentData;

public class DocumentEvent {

    private final DocumentData document;
    private final DocumentEventTypes type;

    public DocumentEvent(DocumentData document, DocumentEventTypes type) {
        this.document = document;
        this.type = type;
    }

    public DocumentData getDocument() {
        return document;
    }

    public DocumentEventTypes getType() {
        return type;
    }
}

/* Stand-in for the workflow platform (see README): the archive events that document-class actions are bound to. */
package com.talrarex.util.documents;

public enum DocumentEventTypes {
    NEW_DOCUMENT_IN_ARCHIVE,
    NEW_DOCUMENT_IN_PROCESS,
    ADD_DOCUMENT_TO_PROCESS,
    CHANGE_PROCESS_DATA,
    DELETE_DOCUMENT_FROM_ARCHIVE
}

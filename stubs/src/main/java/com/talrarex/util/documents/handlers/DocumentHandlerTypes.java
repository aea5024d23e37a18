/* Stand-in for the workflow platform (see README): what a document-class action does. */
package com.talrarex.util.documents.handlers;

public enum DocumentHandlerTypes {
    CREATE_NEW_PROCESS,
    ADD_DOC_TO_PROCESS,
    RUN_SCRIPT,
    REWRITE_IDX_FROM_PROCESS_TO_DOC,
    REWRITE_IDX_FROM_DOC_TO_PROCESS
}

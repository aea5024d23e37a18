/* Stand-in for the workflow platform (see README): a document found by a document search. */
package com.talrarex.database.files;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.WfDocument;

public class ExtendedDocumentData extends DocumentData {

    public ExtendedDocumentData(WfDocument document) {
        super(document);
    }
}

/* Stand-in for the workflow platform (see README): a document class as the platform's data helper gives it
 * (pm_docclasses; docclassindex "true" when its files are indexed for full-text search, in the
 * folder docclassindexpath). */
package com.talrarex.database;

public class DocClassTable {

    private final Long id;
    private final String docClassName;
    private final String docClassIndex;
    private final String docClassIndexPath;

    public DocClassTable(Long id, String docClassName, String docClassIndex, String docClassIndexPath) {
        this.id = id;
        this.docClassName = docClassName;
        this.docClassIndex = docClassIndex;
        this.docClassIndexPath = docClassIndexPath;
    }

    public Long getId() {
        return id;
    }

    public String getDocClassName() {
        return docClassName;
    }

    public String getDocClassIndex() {
        return docClassIndex;
    }

    public String getDocClassIndexPath() {
        return docClassIndexPath;
    }
}

/* Stand-in for the workflow platform (see README): a document class as the platform's data helper gives it
 * (pm_docclasses; docclassindex "true" when its files are indexed for full-text search, in the
 * folder docclassindexpath); also an entity, for the older code's Hibernate criteria. */
package com.talrarex.database;

@javax.persistence.Entity
@javax.persistence.Table(name = "pm_docclasses")
public class DocClassTable {

    @javax.persistence.Id
    private Long id;
    @javax.persistence.Column(name = "docclassname")
    private String docClassName;
    @javax.persistence.Column(name = "docclassindex")
    private String docClassIndex;
    @javax.persistence.Column(name = "docclassindexpath")
    private String docClassIndexPath;

    protected DocClassTable() {
    }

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

/* Stand-in for the workflow platform (see README): an index of a document class (pm_docclassindexes); its
 * type as the platform names it (string, integer, float, date, list) and a list index's values; also an
 * entity, for the older code's Hibernate criteria (by docclassId). */
package com.talrarex.database;

@javax.persistence.Entity
@javax.persistence.Table(name = "pm_docclassindexes")
public class IndexTable {

    @javax.persistence.Id
    private Long id;
    @javax.persistence.Column(name = "indexname")
    private String indexName;
    @javax.persistence.Column(name = "indextype")
    private String indexType;
    @javax.persistence.Transient
    private String[] values;
    @javax.persistence.Column(name = "docclassid")
    private Long docclassId;

    protected IndexTable() {
    }

    public IndexTable(Long id, String indexName, String indexType, String[] values) {
        this.id = id;
        this.indexName = indexName;
        this.indexType = indexType;
        this.values = values;
    }

    public Long getId() {
        return id;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public String[] getValues() {
        return values;
    }

    public Long getDocclassId() {
        return docclassId;
    }
}

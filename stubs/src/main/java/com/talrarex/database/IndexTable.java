/* Stand-in for the workflow platform (see README): an index of a document class as the older data layer maps it (pm_docclassindexes). */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_docclassindexes")
public class IndexTable {

    @Id
    private Long id;
    @Column(name = "docclassid")
    private Long docclassId;
    @Column(name = "indexname")
    private String indexName;
    @Column(name = "indextype")
    private String indexType;

    public Long getId() {
        return id;
    }

    public Long getDocclassId() {
        return docclassId;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexType() {
        return indexType;
    }
}

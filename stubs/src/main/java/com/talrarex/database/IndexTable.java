/* Stand-in for the workflow platform (see README): an index of a document class (pm_docclassindexes); its
 * type as the platform names it (string, integer, float, date, list) and a list index's values. */
package com.talrarex.database;

public class IndexTable {

    private final Long id;
    private String indexName;
    private final String indexType;
    private final String[] values;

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
}

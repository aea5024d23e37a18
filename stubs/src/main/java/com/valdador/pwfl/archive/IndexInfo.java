/* Stand-in for the workflow platform (see README): the value of one index on one document. */
package com.valdador.pwfl.archive;

public class IndexInfo {

    private final Long id;
    private final String name;
    private final IndexType type;
    private Object value;

    public IndexInfo(Long id, String name, IndexType type, Object value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IndexType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

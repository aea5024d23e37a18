package com.valdador.cuf.common.general.functions;

/**
 * One cell of a table row: the column id and its value.
 */
class Column {

    private final String columnId;
    private final Object value;

    Column(String columnId, Object value) {
        this.columnId = columnId;
        this.value = value;
    }

    String getColumnId() {
        return columnId;
    }

    Object getValue() {
        return value;
    }
}

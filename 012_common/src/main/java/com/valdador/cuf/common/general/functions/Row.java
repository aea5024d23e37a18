package com.valdador.cuf.common.general.functions;

import java.util.List;

import static java.util.stream.Collectors.toList;

/**
 * One row of a table, as its cells.
 */
class Row {

    private final List<Column> columns;

    Row(List<Column> columns) {
        this.columns = columns;
    }

    /** The value in the column, or null when the row has no such column. */
    Object getValueForColumn(String columnId) {
        return columns.stream().filter(column -> column.getColumnId().equals(columnId)).map(Column::getValue).findFirst().orElse(null);
    }

    List<Column> getColumns() {
        return columns;
    }

    List<String> getColumnsIds() {
        return columns.stream().map(Column::getColumnId).collect(toList());
    }

    List<Object> getColumnsValues() {
        return columns.stream().map(Column::getValue).collect(toList());
    }
}

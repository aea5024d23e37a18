package com.valdador.cuf.common.tablestore;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a form table (a variable set): the column variable ids and one map of column id to
 * value per row. Made from the columns' values; serialized to JSON for the form.
 */
public class TableStore {

    private final List<String> columns = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();

    public TableStore(Variable[] columnVariables) {
        int rows = 0;
        for (Variable column : columnVariables) {
            columns.add(column.getId());
            Object[] values = (Object[]) column.getValue();
            rows = Math.max(rows, values == null ? 0 : values.length);
        }
        for (int i = 0; i < rows; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Variable column : columnVariables) {
                Object[] values = (Object[]) column.getValue();
                row.put(column.getId(), values != null && i < values.length ? values[i] : null);
            }
            data.add(row);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    /** Adds a row with the values of the given columns. */
    public void addRecord(List<String> columnIds, List<Object> values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnIds.size(); i++) {
            row.put(columnIds.get(i), values.get(i));
        }
        data.add(row);
    }
}

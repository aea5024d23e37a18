/* Stand-in for the workflow platform (see README): the rows a data chooser returns, with the total count. */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataChooserResult {

    private final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private long total;
    private Pagination pagination;

    public DataChooserResult() {
    }

    /** A result for the page asked for. */
    public DataChooserResult(Pagination pagination) {
        this.pagination = pagination;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Row row() {
        Row row = new Row();
        data.add(row.values);
        return row;
    }

    public void setData(List<? extends Map<String, Object>> rows) {
        data.clear();
        data.addAll(rows);
    }

    /** The rows (the values a data chooser sets are text or objects; the caller says which it reads). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V> List<Map<String, V>> getData() {
        return (List) data;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getTotal() {
        return (int) total;
    }

    public static class Row {

        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Row value(String column, String value) {
            values.put(column, value);
            return this;
        }
    }
}

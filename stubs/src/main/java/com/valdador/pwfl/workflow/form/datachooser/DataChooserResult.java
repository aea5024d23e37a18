/* Stand-in for the workflow platform (see README): the rows a data chooser returns, with the total count. */
package com.valdador.pwfl.workflow.form.datachooser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataChooserResult {

    private final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private long total;

    public Row row() {
        Row row = new Row();
        data.add(row.values);
        return row;
    }

    public void setData(List<? extends Map<String, Object>> rows) {
        data.clear();
        data.addAll(rows);
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTotal() {
        return total;
    }

    public static class Row {

        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Row value(String column, String value) {
            values.put(column, value);
            return this;
        }
    }
}

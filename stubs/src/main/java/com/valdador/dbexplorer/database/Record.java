/* Stand-in for the workflow platform (see README): one row of a table, read from the database or to be inserted. */
package com.valdador.dbexplorer.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Record {

    private final Table table;
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();
    private final Set<String> changed = new LinkedHashSet<String>();
    /** The row as the database holds it (null while the record is new): it identifies the row on update. */
    private Map<String, Object> stored;

    Record(Table table) {
        this.table = table;
    }

    public Map<String, Object> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** The column's value; the name is matched ignoring case. */
    public Object get(String column) {
        if (data.containsKey(column)) {
            return data.get(column);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(column)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Sets a column of the table (matched ignoring case; a column the table lacks is refused). */
    public void set(String column, Object value) {
        String name = table.column(column);
        data.put(name, value);
        changed.add(name);
    }

    void load(String column, Object value) {
        data.put(column, value);
    }

    Table table() {
        return table;
    }

    Map<String, Object> data() {
        return data;
    }

    Set<String> changed() {
        return changed;
    }

    Map<String, Object> stored() {
        return stored;
    }

    void markStored() {
        stored = new LinkedHashMap<String, Object>(data);
        changed.clear();
    }
}

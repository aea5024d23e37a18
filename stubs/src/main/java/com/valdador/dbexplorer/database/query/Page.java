/* Stand-in for the workflow platform (see README): one page of a select with the count of all matching rows. */
package com.valdador.dbexplorer.database.query;

import java.util.List;

public class Page<T> {

    private final List<T> data;
    private final long total;

    public Page(List<T> data, long total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }
}

/* Stand-in for the workflow platform (see README): one page of results with the total count. */
package com.valdador.pwfl.search;

import java.util.ArrayList;
import java.util.List;

public class CountedResult<T> {

    private long total;
    private List<T> data;

    public CountedResult() {
        this(0, new ArrayList<T>());
    }

    public CountedResult(long total, List<T> data) {
        this.total = total;
        this.data = data;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}

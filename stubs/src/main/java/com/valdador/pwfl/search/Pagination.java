/* Stand-in for the workflow platform (see README): which page of results to read. */
package com.valdador.pwfl.search;

public class Pagination {

    private final Integer start;
    private final Integer limit;

    public Pagination(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }
}

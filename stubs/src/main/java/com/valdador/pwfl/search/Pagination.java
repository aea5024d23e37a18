/* Stand-in for the workflow platform (see README): which page of results to read, and in which order. */
package com.valdador.pwfl.search;

public class Pagination {

    private final Integer start;
    private final Integer limit;
    private final Sorter sorter;

    public Pagination(Integer start, Integer limit) {
        this(start, limit, null);
    }

    private Pagination(Integer start, Integer limit, Sorter sorter) {
        this.start = start;
        this.limit = limit;
        this.sorter = sorter;
    }

    public static Pagination create(Sorter sorter, Integer start, Integer limit) {
        return new Pagination(start, limit, sorter);
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public Sorter getSorter() {
        return sorter;
    }
}

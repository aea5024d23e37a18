/* Stand-in for the workflow platform (see README): a list read page by page. */
package com.valdador.pwfl.util;

import java.util.List;

public class PaginatedList<T> {

    private final List<T> list;
    private final Integer limit;

    public PaginatedList(List<T> list, Integer limit) {
        this.list = list;
        this.limit = limit;
    }

    /** The page that starts at the given row (the rest of the list without a limit). */
    public List<T> getRange(Integer start) {
        int from = Math.min(start == null ? 0 : start, list.size());
        int to = limit == null ? list.size() : Math.min(from + limit, list.size());
        return list.subList(from, to);
    }
}

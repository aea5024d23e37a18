/* Stand-in for the workflow platform (see README): what the user typed in a data chooser, and the page asked for. */
package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.search.Pagination;

public class ComponentQueryData {

    private final String query;
    private final Pagination pagination;

    public ComponentQueryData(String query, Pagination pagination) {
        this.query = query;
        this.pagination = pagination;
    }

    public ComponentQueryData(Pagination pagination, String query) {
        this(query, pagination);
    }

    public String getQuery() {
        return query;
    }

    public Pagination getPagination() {
        return pagination;
    }
}

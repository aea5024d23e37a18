/* Stand-in for the workflow platform (see README): which page of a select to read (pages count from 1). */
package com.valdador.dbexplorer.database.query;

public class Pagination {

    private final int page;
    private final int limit;
    private final Order order;

    public Pagination(int page, int limit, Order order) {
        this.page = page;
        this.limit = limit;
        this.order = order;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public Order getOrder() {
        return order;
    }

    /** Rows skipped before the page: (page - 1) * limit. */
    public int getOffset() {
        return limit > 0 && page > 1 ? (page - 1) * limit : 0;
    }
}

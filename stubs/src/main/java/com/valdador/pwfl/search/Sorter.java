/* Stand-in for the workflow platform (see README): sorting by one property. */
package com.valdador.pwfl.search;

public class Sorter {

    private final String property;
    private final SortDirection direction;

    public Sorter(String property) {
        this(property, SortDirection.ASC);
    }

    public Sorter(String property, SortDirection direction) {
        this.property = property;
        this.direction = direction != null ? direction : SortDirection.ASC;
    }

    public String getProperty() {
        return property;
    }

    public SortDirection getDirection() {
        return direction;
    }
}

/* Stand-in for the workflow platform (see README): sorting by one property. */
package com.valdador.pwfl.search;

public class Sorter {

    private final String property;
    private final SortDirection direction;

    public Sorter(String property) {
        this(property, SortDirection.ASC);
    }

    @com.fasterxml.jackson.annotation.JsonCreator
    public Sorter(@com.fasterxml.jackson.annotation.JsonProperty("property") String property,
            @com.fasterxml.jackson.annotation.JsonProperty("direction") SortDirection direction) {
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

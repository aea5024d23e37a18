/* Stand-in for the workflow platform (see README): ordering of a select by one column. */
package com.valdador.dbexplorer.database.query;

public class Order {

    public enum OrderType {
        ASC,
        DESC
    }

    private final String property;
    private final OrderType type;

    public Order(String property) {
        this(property, OrderType.ASC);
    }

    public Order(String property, OrderType type) {
        this.property = property;
        this.type = type != null ? type : OrderType.ASC;
    }

    public String getProperty() {
        return property;
    }

    public OrderType getType() {
        return type;
    }
}

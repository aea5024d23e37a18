/* Stand-in for the workflow platform (see README): an input parameter of a data source. */
package com.valdador.pwfl.datasource;

public class DataSourceParameter {

    private final String id;

    public DataSourceParameter(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataSourceParameter && ((DataSourceParameter) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

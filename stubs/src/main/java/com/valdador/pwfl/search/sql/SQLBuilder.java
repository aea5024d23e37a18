/* Stand-in for the workflow platform (see README): a native SQL query with named parameters and typed result columns, run by SQLFinder. */
package com.valdador.pwfl.search.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.Type;

public class SQLBuilder {

    private String query;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    private final Map<String, Type> scalars = new LinkedHashMap<String, Type>();

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /** The value of the query's :name parameter. */
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /** A column the query returns, with its type; once any is added, only these columns are returned. */
    public void addScalar(String column, Type type) {
        scalars.put(column, type);
    }

    Map<String, Object> getParameters() {
        return parameters;
    }

    Map<String, Type> getScalars() {
        return scalars;
    }
}

/* Stand-in for the workflow platform (see README): a condition on a table's rows, made by Conditions. */
package com.valdador.dbexplorer.database.query;

public interface Condition {

    /** The condition as SQL; columns and values are written through the context (values as parameters). */
    String toSql(Context context);

    interface Context {

        /** The column's name as SQL, checked against the table. */
        String column(String name);

        /** The column's JDBC type (java.sql.Types). */
        int columnType(String name);

        /** Adds a parameter of the given JDBC type and returns its placeholder. */
        String value(Object value, int sqlType);
    }
}

/* Stand-in for the workflow platform (see README): a schema of an alias's database (the connection's default one). */
package com.valdador.dbexplorer.database;

import java.sql.Connection;
import java.sql.SQLException;

public class Schema {

    private final Database database;
    private final String name;

    Schema(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    /** Reads the table's description from the database's metadata; the name is matched ignoring case. */
    public Table getTable(String tableName) {
        try (Connection connection = database.dataSource().getConnection()) {
            return Table.read(connection, name, tableName);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read table " + tableName, e);
        }
    }
}

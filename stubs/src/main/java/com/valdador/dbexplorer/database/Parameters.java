/* Stand-in for the workflow platform (see README): SQL parameters of one statement on a table, bound with the columns' JDBC types. */
package com.valdador.dbexplorer.database;

import com.valdador.dbexplorer.database.query.Condition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class Parameters implements Condition.Context {

    private final Table table;
    private final List<Object> values = new ArrayList<Object>();
    private final List<Integer> types = new ArrayList<Integer>();

    Parameters(Table table) {
        this.table = table;
    }

    @Override
    public String column(String name) {
        return table.sqlColumn(name);
    }

    @Override
    public int columnType(String name) {
        return table.sqlType(name);
    }

    @Override
    public String value(Object value, int sqlType) {
        values.add(value);
        types.add(sqlType);
        return "?";
    }

    void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            int type = types.get(i);
            if (value == null) {
                statement.setNull(i + 1, type);
                continue;
            }
            try {
                // The driver converts the value to the column's type (e.g. text to a number).
                statement.setObject(i + 1, value, type);
            } catch (SQLException e) {
                statement.setObject(i + 1, value);
            }
        }
    }
}

/* Stand-in for the workflow platform (see README): a session on an alias's database: selects and writes of table rows, and its Hibernate session. */
package com.valdador.dbexplorer.database;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

public class DatabaseSession {

    private final Database database;
    private final Session session;
    private final Map<String, Table> tables = new HashMap<String, Table>();

    DatabaseSession(Database database, Session session) {
        this.database = database;
        this.session = session;
    }

    public Select select() {
        return new Select(this);
    }

    public Record createRecord(String table) {
        return createRecord(null, table);
    }

    public Record createRecord(String schema, String table) {
        return new Record(table(schema, table));
    }

    /** Inserts the columns set on the record. */
    public void insert(final Record record) {
        final Table table = record.table();
        final Map<String, Object> data = record.data();
        work(connection -> {
            Parameters parameters = new Parameters(table);
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.sqlName());
            if (data.isEmpty()) {
                sql.append(" DEFAULT VALUES");
            } else {
                StringBuilder columns = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (columns.length() > 0) {
                        columns.append(", ");
                        values.append(", ");
                    }
                    columns.append(parameters.column(entry.getKey()));
                    values.append(parameters.value(entry.getValue(), parameters.columnType(entry.getKey())));
                }
                sql.append(" (").append(columns).append(") VALUES (").append(values).append(")");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                parameters.bind(statement);
                return statement.executeUpdate();
            }
        });
        record.markStored();
    }

    /**
     * Writes the columns set on the record since it was read (or inserted) to its row. The row is
     * found by the table's primary key as read; for a table without one, by all the values read
     * (comparable columns only). Returns whether a row was updated; false also when nothing was set.
     */
    public boolean update(final Record record) {
        final Map<String, Object> stored = record.stored();
        if (stored == null) {
            throw new IllegalStateException("The record was neither read from nor inserted into the database");
        }
        if (record.changed().isEmpty()) {
            return false;
        }
        final Table table = record.table();
        final Map<String, Object> key = new LinkedHashMap<String, Object>();
        if (!table.primaryKey().isEmpty() && stored.keySet().containsAll(table.primaryKey())) {
            for (String column : table.primaryKey()) {
                key.put(column, stored.get(column));
            }
        } else {
            for (Map.Entry<String, Object> entry : stored.entrySet()) {
                if (comparable(table.sqlType(entry.getKey()))) {
                    key.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (key.isEmpty()) {
            throw new IllegalStateException("Cannot tell which row of " + table.name() + " the record is");
        }
        int updated = work(connection -> {
            Parameters parameters = new Parameters(table);
            StringBuilder sql = new StringBuilder("UPDATE ").append(table.sqlName()).append(" SET ");
            List<String> assignments = new ArrayList<String>();
            for (String column : record.changed()) {
                assignments.add(parameters.column(column) + " = "
                        + parameters.value(record.data().get(column), parameters.columnType(column)));
            }
            sql.append(String.join(", ", assignments)).append(" WHERE ");
            List<String> conditions = new ArrayList<String>();
            for (Map.Entry<String, Object> entry : key.entrySet()) {
                String column = parameters.column(entry.getKey());
                conditions.add(entry.getValue() == null ? column + " IS NULL"
                        : column + " = " + parameters.value(entry.getValue(), parameters.columnType(entry.getKey())));
            }
            sql.append(String.join(" AND ", conditions));
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                parameters.bind(statement);
                return statement.executeUpdate();
            }
        });
        if (updated > 0) {
            record.markStored();
        }
        return updated > 0;
    }

    public Session hibernateSession() {
        return session;
    }

    public Database getDatabase() {
        return database;
    }

    Table table(final String schema, final String name) {
        String cacheKey = (schema == null ? "" : schema.toLowerCase() + ".") + name.toLowerCase();
        Table table = tables.get(cacheKey);
        if (table == null) {
            table = work(connection -> Table.read(connection, schema, name));
            tables.put(cacheKey, table);
        }
        return table;
    }

    /** Runs JDBC work on the session's connection, within its transaction. */
    <T> T work(ReturningWork<T> work) {
        return session.doReturningWork(work);
    }

    private static boolean comparable(int sqlType) {
        switch (sqlType) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.SQLXML:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.JAVA_OBJECT:
            case Types.OTHER:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return false;
            default:
                return true;
        }
    }
}

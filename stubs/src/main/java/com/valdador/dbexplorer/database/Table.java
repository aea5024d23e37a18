/* Stand-in for the workflow platform (see README): a table of an alias's database, as its metadata describes it. */
package com.valdador.dbexplorer.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table {

    private final String schema;
    private final String name;
    private final String quote;
    private final Map<String, Integer> columns;
    private final List<String> primaryKey;

    private Table(String schema, String name, String quote, Map<String, Integer> columns, List<String> primaryKey) {
        this.schema = schema;
        this.name = name;
        this.quote = quote;
        this.columns = columns;
        this.primaryKey = primaryKey;
    }

    public Set<String> getColumnNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(columns.keySet()));
    }

    /**
     * Finds the table (or view) ignoring case. Without a schema the connection's current schema is
     * preferred, then the first schema that holds a table of that name.
     */
    static Table read(Connection connection, String schemaName, String tableName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String escape = metaData.getSearchStringEscape();
        String currentSchema = connection.getSchema();
        String foundSchema = null;
        String foundName = null;
        List<String> candidates = new ArrayList<String>();
        for (String candidate : new String[] {tableName, tableName.toLowerCase(), tableName.toUpperCase()}) {
            if (!candidates.contains(candidate)) {
                candidates.add(candidate);
            }
        }
        search:
        for (String candidate : candidates) {
            try (ResultSet rs = metaData.getTables(null, null, pattern(candidate, escape), new String[] {"TABLE", "VIEW"})) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    String name = rs.getString("TABLE_NAME");
                    if (!name.equalsIgnoreCase(tableName)) {
                        continue;
                    }
                    if (schemaName != null) {
                        if (schema != null && schema.equalsIgnoreCase(schemaName)) {
                            foundSchema = schema;
                            foundName = name;
                            break search;
                        }
                    } else if (schema != null && schema.equals(currentSchema)) {
                        foundSchema = schema;
                        foundName = name;
                        break search;
                    } else if (foundName == null) {
                        foundSchema = schema;
                        foundName = name;
                    }
                }
            }
        }
        if (foundName == null) {
            throw new IllegalArgumentException("No table " + (schemaName != null ? schemaName + "." : "") + tableName);
        }
        Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
        try (ResultSet rs = metaData.getColumns(null, pattern(foundSchema, escape), pattern(foundName, escape), "%")) {
            while (rs.next()) {
                if (foundName.equals(rs.getString("TABLE_NAME"))) {
                    columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                }
            }
        }
        Map<Short, String> keyColumns = new java.util.TreeMap<Short, String>();
        try (ResultSet rs = metaData.getPrimaryKeys(null, foundSchema, foundName)) {
            while (rs.next()) {
                keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        String quote = metaData.getIdentifierQuoteString();
        if (quote == null || quote.trim().isEmpty()) {
            quote = "\"";
        }
        return new Table(foundSchema, foundName, quote, columns, new ArrayList<String>(keyColumns.values()));
    }

    private static String pattern(String name, String escape) {
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /** The table's name as SQL: quoted and qualified with its schema. */
    String sqlName() {
        return schema != null ? quote(schema) + "." + quote(name) : quote(name);
    }

    /** The column's actual name, matched ignoring case; a name the table lacks is refused. */
    String column(String requested) {
        if (columns.containsKey(requested)) {
            return requested;
        }
        for (String column : columns.keySet()) {
            if (column.equalsIgnoreCase(requested)) {
                return column;
            }
        }
        throw new IllegalArgumentException("Table " + name + " has no column " + requested);
    }

    String sqlColumn(String requested) {
        return quote(column(requested));
    }

    int sqlType(String column) {
        return columns.get(column(column));
    }

    List<String> primaryKey() {
        return primaryKey;
    }

    String name() {
        return name;
    }

    private String quote(String identifier) {
        return quote + identifier.replace(quote, quote + quote) + quote;
    }
}

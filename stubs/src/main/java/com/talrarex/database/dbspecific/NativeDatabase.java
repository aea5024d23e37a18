/* Stand-in for the workflow platform (see README): SQL that differs between databases; the stand-in speaks PostgreSQL. */
package com.talrarex.database.dbspecific;

import org.enhydra.shark.xpdl.elements.BasicType;

public class NativeDatabase {

    protected NativeDatabase() {
    }

    private static final NativeDatabase POSTGRES = new NativeDatabase();

    public static NativeDatabase getImplementation() {
        return POSTGRES;
    }

    /** A boolean as the platform's tables store it (usertable.active is 1 or 0). */
    public String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    public String getCaseInsensitiveComparisonQueryPart(String expression) {
        return "UPPER(" + expression + ")";
    }

    /** The index table of a process definition: one row per process, one column per variable. */
    public String[] getCreateIndicesTableQueries(String table, String[] columnNames, BasicType[] columnTypes) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (processid VARCHAR(100) PRIMARY KEY");
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i] != null) {
                sql.append(", ").append(columnNames[i]).append(' ').append(columnType(columnTypes[i]));
            }
        }
        return new String[] {sql.append(')').toString()};
    }

    /** A query that gives one row when the table exists in the platform database. */
    public String getTableExistsQuery(String table) {
        return "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = lower('"
                + table.replace("'", "''") + "')";
    }

    public String getDropSequenceQuery(String sequence) {
        return "DROP SEQUENCE IF EXISTS " + sequence;
    }

    public String[] getColumnsToIndexForCreateIdxTable() {
        return new String[] {"processid"};
    }

    public String[] createIndexes(String table, String[] columns) {
        String[] queries = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            queries[i] = "CREATE INDEX " + table + "_" + columns[i] + " ON " + table + " (" + columns[i] + ")";
        }
        return queries;
    }

    private String columnType(BasicType type) {
        String name = type == null ? "STRING" : type.getType();
        switch (name) {
            case "INTEGER":
                return "BIGINT";
            case "FLOAT":
                return "DOUBLE PRECISION";
            case "DATETIME":
                return "TIMESTAMP";
            case "BOOLEAN":
                return "BOOLEAN";
            default:
                return "TEXT";
        }
    }
}

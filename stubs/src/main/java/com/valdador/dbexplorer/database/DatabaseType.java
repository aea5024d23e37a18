/* Stand-in for the workflow platform (see README): the kinds of database an alias can point at. */
package com.valdador.dbexplorer.database;

public enum DatabaseType {
    ORACLE,
    POSTGRES,
    SQLSERVER;

    static DatabaseType fromUrl(String url) {
        String lower = url.toLowerCase();
        if (lower.startsWith("jdbc:postgresql:")) {
            return POSTGRES;
        }
        if (lower.startsWith("jdbc:oracle:")) {
            return ORACLE;
        }
        if (lower.startsWith("jdbc:sqlserver:") || lower.startsWith("jdbc:jtds:sqlserver:")) {
            return SQLSERVER;
        }
        return null;
    }
}

/* Stand-in for the workflow platform (see README): the database kinds the platform runs on. */
package com.valdador.pwfl.database;

public enum DatabaseType {
    PostgreSQL("org.postgresql.Driver"),
    MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    Oracle("oracle.jdbc.driver.OracleDriver");

    private final String driverClassName;

    DatabaseType(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String driverClassName() {
        return driverClassName;
    }

    /** The type whose JDBC URL prefix the given URL has. */
    public static DatabaseType fromUrl(String url) {
        if (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:jtds:")) {
            return MSSQL;
        }
        if (url.startsWith("jdbc:oracle:")) {
            return Oracle;
        }
        return PostgreSQL;
    }
}

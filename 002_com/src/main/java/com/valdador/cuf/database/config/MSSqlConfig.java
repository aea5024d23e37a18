/*
 * SQL Server connection settings. Both constructors set the driver, the Hibernate dialect and the
 * type. The second also takes a URL and credentials directly and passes null as the datasource.
 */
package com.valdador.cuf.database.config;

/**
 * Konfiguracja bazy danych MS SqlServer.
 *
 */
public class MSSqlConfig extends DatabaseConfig {

    public MSSqlConfig(String connectionDatasource) {
        super(connectionDatasource);
        initDefaults();
    }

    public MSSqlConfig(String url, String userName, String password) {
        super(null);
        initDefaults();
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Runs after the superclass constructor, so these values override any that it assigned.
     */
    private void initDefaults() {
        driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        dialectClassName = "org.hibernate.dialect.SQLServerDialect";
        type = DatabaseType.MSSQL;
    }
}

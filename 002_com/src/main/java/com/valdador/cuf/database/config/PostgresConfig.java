/*
 * PostgreSQL connection settings. Both constructors apply the driver, dialect and type defaults.
 * The second also stores the given URL and credentials and passes null as the datasource.
 */
package com.valdador.cuf.database.config;

public class PostgresConfig extends DatabaseConfig {

    public PostgresConfig(String connectionDatasource) {
        super(connectionDatasource);
        initDefaults();
    }

    public PostgresConfig(String url, String userName, String password) {
        super(null);
        initDefaults();
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Called after super, so these values override any the superclass constructor assigned.
     */
    private void initDefaults() {
        driverClassName =  "org.postgresql.Driver" ;
        dialectClassName = "org.hibernate.dialect.PostgreSQLDialect";
        type = DatabaseType.POSTGRESQL;
    }
}

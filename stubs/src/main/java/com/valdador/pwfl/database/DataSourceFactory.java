/* Stand-in for the workflow platform (see README): the platform database's connections, as Shark.conf sets them. */
package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DataSourceFactory {

    private static DataSource dataSource;

    public static synchronized DataSource getDataSource() {
        if (dataSource == null) {
            DatabaseConfig.Connection connection = DatabaseConfig.fromShark().connection();
            DriverManagerDataSource ds = new DriverManagerDataSource(connection.getConnectionUrl(),
                    connection.getUsername(), connection.getPassword());
            ds.setDriverClassName(connection.getType().driverClassName());
            dataSource = ds;
        }
        return dataSource;
    }
}

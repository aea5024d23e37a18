package com.valdador.client.utils;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;

/** The "external database" class of the tests: configuration acc_main is the platform database itself. */
public class ExternalDatabase {

    public static Connection GetExternalDBConnection(String confName) throws SQLException {
        if (!"acc_main".equals(confName)) {
            throw new IllegalArgumentException("No configuration " + confName);
        }
        return DataSourceFactory.getDataSource().getConnection();
    }
}

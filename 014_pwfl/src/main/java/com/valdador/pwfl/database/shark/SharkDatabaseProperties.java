/*
 * Fills a Properties object with the Shark database manager settings taken from the connection
 * part of a DatabaseConfig. Every key goes through set, which removes the key when the value is
 * null, so a database type other than PostgreSQL or MSSQL clears the dbName, object id and version
 * keys instead of leaving old values. For MSSQL the two column keys depend on a live check of the
 * database's usertable columns. If no connection can be made, that check counts as a miss.
 */
package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Shark database config setter.
 *
 */
public class SharkDatabaseProperties {

    public static void init(Properties props, DatabaseConfig config) {
        DatabaseConfig.Connection connection = config.connection();
        DatabaseType type = connection.getType();

        set(props, "DatabaseManager.DB.sharkdb.JdbcDriver", type.driverClassName());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Url", connection.getConnectionUrl());
        set(props, "DatabaseManager.DB.sharkdb.dbName", typeToDbName(type));
        set(props, "DatabaseManager.DB.DatabaseName", connection.getName());
        set(props, "DatabaseManager.ObjectIdColumnName", typeToObjectIdColumn(type));
        set(props, "DatabaseManager.VersionColumnName", typeToVersionColumn(type));
        set(props, "DatabaseManager.DB.sharkdb.Connection.User", connection.getUsername());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Password", connection.getPassword());
    }

    private static String typeToDbName(DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "postgres";
        }
        if (type == DatabaseType.MSSQL) {
            return "mssql";
        }
        return null;
    }

    private static String typeToObjectIdColumn(DatabaseType type) {
        // Example: with MSSQL and a usertable that has no objectid column, this returns null, so
        // set removes DatabaseManager.ObjectIdColumnName. PostgreSQL always gets "ObjectId"
        // without touching the database.
        if (type == DatabaseType.PostgreSQL || (type == DatabaseType.MSSQL && hasObjectIdColumnName())) {
            return "ObjectId";
        }
        return null;
    }

    private static String typeToVersionColumn(DatabaseType type) {
        // Uses the same check as the object id column, so both keys are set or cleared together.
        // Each call opens its own connection, so one init on MSSQL queries the metadata twice.
        if (type == DatabaseType.PostgreSQL || (type == DatabaseType.MSSQL && hasObjectIdColumnName())) {
            return "ObjectVersion";
        }
        return null;
    }


    /**
     * Looks up usertable through JDBC metadata with null catalog and schema, so a matching table
     * in any schema counts. Drivers may report names in upper or lower case, which is why the
     * comparison ignores case. Any exception, including a failed connection, gives false rather
     * than stopping init.
     */
    private static boolean hasObjectIdColumnName() {
        try (Connection dbConnection = DataSourceFactory.getDataSource().getConnection()) {
            DatabaseMetaData metaData = dbConnection.getMetaData();
            try (ResultSet resultSet = metaData.getColumns(null, null, "usertable", null)) {
                while (resultSet.next()) {
                    String name = resultSet.getString("COLUMN_NAME");
                    if ("objectid".equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null value removes the key, so calling init again on the same Properties never leaves a
     * setting from an earlier database type.
     */
    private static void set(Properties props, String name, String value) {
        if (value != null) {
            props.setProperty(name, value);
        } else {
            props.remove(name);
        }
    }

}

/* Stand-in for the workflow platform (see README): the platform database settings, read from Shark.conf. */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.database.DatabaseType;

import java.util.Properties;

import org.enhydra.shark.Shark;

public class DatabaseConfig {

    private final Connection connection;

    public DatabaseConfig(Properties conf) {
        this.connection = new Connection(conf.getProperty("DatabaseManager.DB.sharkdb.Connection.Url"),
                conf.getProperty("DatabaseManager.DB.DatabaseName"),
                conf.getProperty("DatabaseManager.DB.sharkdb.Connection.User"),
                conf.getProperty("DatabaseManager.DB.sharkdb.Connection.Password"));
    }

    public static DatabaseConfig fromShark() {
        return new DatabaseConfig(Shark.getInstance().getProperties());
    }

    public Connection connection() {
        return connection;
    }

    public static class Connection {

        private final String connectionUrl;
        private final String name;
        private final String username;
        private final String password;

        public Connection(String connectionUrl, String name, String username, String password) {
            this.connectionUrl = connectionUrl;
            this.name = name;
            this.username = username;
            this.password = password;
        }

        public DatabaseType getType() {
            return DatabaseType.fromUrl(connectionUrl);
        }

        public String getConnectionUrl() {
            return connectionUrl;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}

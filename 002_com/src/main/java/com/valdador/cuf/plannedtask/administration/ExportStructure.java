package com.valdador.cuf.plannedtask.administration;

import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.database.config.DatabaseType;
import com.valdador.cuf.database.config.MSSqlConfig;
import com.valdador.cuf.database.config.OracleConfig;
import com.valdador.cuf.database.config.PostgresConfig;

/**
 * Connection settings of the outside database a structure is read from.
 */
public class ExportStructure {

	/**
	 * The configuration for the database type (POSTGRESQL, MSSQL or ORACLE, any case) with its
	 * JDBC url built from host, port and database name.
	 */
	public static DatabaseConfig buildDBConfig(String dbType, String url, String port, String dbName, String userName, String password) {
		switch (DatabaseType.valueOf(dbType.trim().toUpperCase())) {
		case MSSQL:
			return new MSSqlConfig("jdbc:sqlserver://" + url + ":" + port + ";databaseName=" + dbName, userName, password);
		case ORACLE:
			return new OracleConfig("jdbc:oracle:thin:@" + url + ":" + port + ":" + dbName, userName, password);
		default:
			return new PostgresConfig("jdbc:postgresql://" + url + ":" + port + "/" + dbName, userName, password);
		}
	}
}

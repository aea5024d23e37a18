/*
 * Database engines that a config records in its type field.
 */
package com.valdador.cuf.database.config;

public enum DatabaseType {
	POSTGRESQL,
	MSSQL,
	ORACLE;
}

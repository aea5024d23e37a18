package com.valdador.cuf.database.config;

/**
 * Connection to a database other than the platform's: either a JNDI data source name or a JDBC
 * url with user and password; subclasses set the driver, the Hibernate dialect and the type.
 */
public abstract class DatabaseConfig {

	protected String connectionDatasource;
	protected String url;
	protected String userName;
	protected String password;
	protected String driverClassName;
	protected String dialectClassName;
	protected DatabaseType type;

	protected DatabaseConfig(String connectionDatasource) {
		this.connectionDatasource = connectionDatasource;
	}

	public String getConnectionDatasource() {
		return connectionDatasource;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public String getDialectClassName() {
		return dialectClassName;
	}

	public DatabaseType getType() {
		return type;
	}
}

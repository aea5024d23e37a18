/*
 * Oracle connection settings. Both constructors set the driver, the Hibernate dialect and the
 * type. The second also assigns the URL and credentials, with a null datasource.
 */
package com.valdador.cuf.database.config;

public class OracleConfig extends DatabaseConfig {

	
	public OracleConfig(String connectionDatasource) {
		super(connectionDatasource);
		initDefaults();
	}
	
    public OracleConfig(String url, String userName, String password) {
        super(null);
        initDefaults();
        this.url = url;
        this.userName = userName;
        this.password = password;
    }
	
	/**
	 * Runs after super, so these values override any the superclass constructor set.
	 */
	private void initDefaults() {
		driverClassName = "oracle.jdbc.driver.OracleDriver";
		dialectClassName = "org.hibernate.dialect.OracleDialect";
		type = DatabaseType.ORACLE;
	}
}

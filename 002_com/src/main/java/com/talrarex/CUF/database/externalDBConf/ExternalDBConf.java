/*
 * Holds one external database connection setting: the shared configuration name, the JDBC URL, the
 * driver class name, the login and the password. ExternalDBConfManager maps it to and from a table
 * row, and several objects may carry the same name.
 */
package com.talrarex.CUF.database.externalDBConf;

/**
 * Konfiguracja polaczenia z zewnetrzna baza danych (tabela pm_externaldbconf). Pod jedna nazwa
 * moze byc kilka polaczen.
 */
public class ExternalDBConf {

	/**
	 * Filled only when read back from the table; the update and delete calls in
	 * ExternalDBConfManager match rows on it.
	 */
	private Long id;
	private String externalDBConfName;
	private String url;
	private String driver;
	private String login;
	private String password;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getExternalDBConfName() {
		return externalDBConfName;
	}

	public void setExternalDBConfName(String externalDBConfName) {
		this.externalDBConfName = externalDBConfName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

/* Stand-in for the workflow platform (see README): a named database connection of the database explorer. */
package com.valdador.dbexplorer.alias;

public class Alias {

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private final String driver;

    public Alias(String name, String url, String user, String password, String driver) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.driver = driver;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDriver() {
        return driver;
    }
}

/* Stand-in for the workflow platform (see README): the JDBC-ODBC bridge of the old Java runtimes, which the code loads for the Movex
 * (DB2 on AS400) data sources. An ODBC data source is set up outside the program; here a data source
 * NAME of "jdbc:odbc:NAME" is the JDBC URL of the Shark.conf setting ODBC.NAME (the local
 * PostgreSQL in the shipped settings), connected to with the user and password given. */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

    private static final String PREFIX = "jdbc:odbc:";

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String source = url.substring(PREFIX.length());
        String target = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("ODBC." + source);
        if (target == null) {
            throw new SQLException("[ODBC Driver Manager] Data source name not found: " + source, "IM002");
        }
        return DriverManager.getConnection(target.trim(), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

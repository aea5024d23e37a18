/* Stand-in for the workflow platform (see README): the database upgrade run at start-up. The schema is loaded by the
 * project's database script, so the stand-in only checks that the platform database answers. */
package com.valdador.pwfl.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SystemUpgrader {

    private static final Logger log = Logger.getLogger(SystemUpgrader.class);
    private static File sharkConfFilePath;

    public static void setSharkConfFilePath(File file) {
        sharkConfFilePath = file;
    }

    public void upgrade() {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(sharkConfFilePath)) {
            conf.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + sharkConfFilePath, e);
        }
        try (Connection con = DriverManager.getConnection(conf.getProperty("DatabaseManager.DB.sharkdb.Connection.Url"),
                conf.getProperty("DatabaseManager.DB.sharkdb.Connection.User"),
                conf.getProperty("DatabaseManager.DB.sharkdb.Connection.Password"))) {
            log.info("Database " + con.getMetaData().getURL() + " is up to date");
        } catch (SQLException e) {
            throw new IllegalStateException("The platform database is not reachable", e);
        }
    }
}

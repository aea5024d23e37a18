/* Stand-in for the workflow platform (see README): the data layer's entry point. */
package org.enhydra.dods;

import com.lutris.appserver.server.sql.DatabaseManager;

public class DODS {

    private static final DatabaseManager MANAGER = new DatabaseManager();

    public static DatabaseManager getDatabaseManager() {
        return MANAGER;
    }
}

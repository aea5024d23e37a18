/* Stand-in for the workflow platform (see README): opens the data layer's transactions. */
package com.lutris.appserver.server.sql;

import com.lutris.appserver.server.sql.standard.StandardDBTransaction;

import java.sql.SQLException;

public class DatabaseManager {

    public DBTransaction createTransaction() throws DatabaseManagerException, SQLException {
        try {
            return new StandardDBTransaction();
        } catch (RuntimeException e) {
            throw new DatabaseManagerException("Cannot open a transaction", e);
        }
    }
}

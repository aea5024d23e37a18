/* Stand-in for the workflow platform (see README): a database transaction of the platform's data layer; the
 * stand-in's is a Spring/Hibernate transaction on the platform database (see StandardDBTransaction). */
package com.lutris.appserver.server.sql;

import java.sql.SQLException;

public interface DBTransaction {

    /** Saves a mapped object in this transaction. */
    void insert(Object dataObject);

    void commit() throws SQLException;

    void rollback() throws SQLException;

    /** Ends the transaction; one neither committed nor rolled back is rolled back. */
    void release();
}

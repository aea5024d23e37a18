/* Stand-in for the workflow platform (see README): a user transaction over a data-layer transaction. */
package org.enhydra.shark.usertransaction;

import com.lutris.appserver.server.sql.DBTransaction;

import java.sql.SQLException;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

public class SharkDODSUserTransaction implements UserTransaction {

    private final DBTransaction transaction;

    public SharkDODSUserTransaction(DBTransaction transaction) {
        this.transaction = transaction;
    }

    public DBTransaction getDODSTransaction() {
        return transaction;
    }

    @Override
    public void commit() throws TransactionException {
        try {
            transaction.commit();
        } catch (SQLException | RuntimeException e) {
            throw new TransactionException(e);
        }
    }

    @Override
    public void rollback() throws TransactionException {
        try {
            transaction.rollback();
        } catch (SQLException | RuntimeException e) {
            throw new TransactionException(e);
        }
    }

    @Override
    public void release() throws TransactionException {
        transaction.release();
    }
}

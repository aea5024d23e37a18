/* Stand-in for the workflow platform (see README): an engine transaction over a data-layer transaction.
 * The stand-in engine writes at once, inside the data-layer transaction, so write() has nothing of
 * its own to write; objects stored in the transaction are kept for iterator4type. */
package org.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;

public class SharkDODSTransaction implements SharkInternalTransaction {

    protected DBTransaction transaction;
    private final List<Object> stored = new ArrayList<Object>();
    private boolean readOnly;

    public SharkDODSTransaction(DBTransaction transaction) {
        this.transaction = transaction;
    }

    public DBTransaction getDODSTransaction() {
        return transaction;
    }

    public void store(Object dataObject) {
        stored.add(dataObject);
    }

    /** The objects stored in this transaction whose class, as Class.toString gives it, is the type. */
    public Iterator<Object> iterator4type(String type) {
        List<Object> result = new ArrayList<Object>();
        for (Object object : stored) {
            if (object.getClass().toString().equals(type)) {
                result.add(object);
            }
        }
        return result.iterator();
    }

    public void write() throws TransactionException {
    }

    @Override
    public void commit() throws TransactionException {
        if (!readOnly) {
            write();
        }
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

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}

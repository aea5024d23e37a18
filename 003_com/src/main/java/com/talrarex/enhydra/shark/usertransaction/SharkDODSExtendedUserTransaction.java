/*
 * Wraps a DODS transaction so that releasing it gives a slot back to
 * DODSExtendedUserTransactionFactory's counter. release returns early when isReleased reports
 * true. Otherwise it notifies the factory in a finally block, so the slot is freed even if the
 * parent release throws.
 */
package com.talrarex.enhydra.shark.usertransaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.standard.StandardDBTransaction;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;

public class SharkDODSExtendedUserTransaction extends SharkDODSUserTransaction {
    public static Logger log = Logger.getLogger(SharkDODSExtendedUserTransaction.class);
    public SharkDODSExtendedUserTransaction(DBTransaction transaction) {
        super(transaction);
        log.info("Create User Transaction:" + transaction.hashCode());
    }

    @Override
    public void release() throws TransactionException {
        if (isReleased()) {
            return;
        }
        try {
            super.release();
        } finally {
            log.info("Release User Transaction:" + getDODSTransaction().hashCode());
            DODSExtendedUserTransactionFactory.notifyAboutAvailableConnection();
        }
    }
    
    /**
     * Only a StandardDBTransaction can report that it was released. Any other type is treated as
     * not released, so each release call on it notifies the factory again.
     */
    public boolean isReleased() {
        DBTransaction transaction = getDODSTransaction();
        if(transaction instanceof StandardDBTransaction) {
            return ((StandardDBTransaction) transaction).isReleased(); 
        }
        return false;
    }
}

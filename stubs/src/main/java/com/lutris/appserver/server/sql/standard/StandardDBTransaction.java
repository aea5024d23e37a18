/* Stand-in for the workflow platform (see README): a transaction on the platform database, begun on the
 * platform's Spring transaction manager (it joins one the thread is already in, as the engine's
 * own work does). */
package com.lutris.appserver.server.sql.standard;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.SessionFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class StandardDBTransaction implements DBTransaction {

    private final PlatformTransactionManager manager;
    private final TransactionStatus status;
    private boolean completed;
    private boolean released;

    public StandardDBTransaction() {
        manager = SpringContext.getBean(PlatformTransactionManager.class);
        status = manager.getTransaction(new DefaultTransactionDefinition());
    }

    /** The Spring transaction this one is. */
    public TransactionStatus getStatus() {
        return status;
    }

    @Override
    public void insert(Object dataObject) {
        SpringContext.getBean(SessionFactory.class).getCurrentSession().save(dataObject);
    }

    @Override
    public void commit() {
        if (!completed) {
            completed = true;
            manager.commit(status);
        }
    }

    @Override
    public void rollback() {
        if (!completed) {
            completed = true;
            manager.rollback(status);
        }
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            rollback();
        }
    }

    public boolean isReleased() {
        return released;
    }
}

/* Stand-in for the workflow platform (see README): runs work in one engine transaction (made by the engine
 * through the transaction factory Shark.conf names), rolled back when it fails. */
package com.valdador.pwfl.transaction.support;

import com.lutris.appserver.server.sql.standard.StandardDBTransaction;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.springframework.transaction.TransactionStatus;

public class SharkTransactionTemplate {

    public void execute(final SharkTransactionCallbackWithoutResult callback) {
        SharkTransaction transaction = null;
        try {
            transaction = Shark.getInstance().createTransaction();
            TransactionStatus status = transaction instanceof SharkDODSTransaction
                    && ((SharkDODSTransaction) transaction).getDODSTransaction() instanceof StandardDBTransaction
                    ? ((StandardDBTransaction) ((SharkDODSTransaction) transaction).getDODSTransaction()).getStatus() : null;
            callback.doInSharkTransactionWithoutResult(transaction, status);
            transaction.commit();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.release();
                } catch (Exception e) {
                    // a failed release leaves nothing to undo
                }
            }
        }
    }

    public <T> T execute(final SharkTransactionCallback<T> callback) {
        SharkTransaction transaction = null;
        try {
            transaction = Shark.getInstance().createTransaction();
            TransactionStatus status = transaction instanceof SharkDODSTransaction
                    && ((SharkDODSTransaction) transaction).getDODSTransaction() instanceof StandardDBTransaction
                    ? ((StandardDBTransaction) ((SharkDODSTransaction) transaction).getDODSTransaction()).getStatus() : null;
            T result = callback.doInSharkTransaction(transaction, status);
            transaction.commit();
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (transaction != null) {
                try {
                    transaction.release();
                } catch (Exception e) {
                    // a failed release leaves nothing to undo
                }
            }
        }
    }
}

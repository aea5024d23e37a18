/* Stand-in for the workflow platform (see README): runs work in one engine transaction, rolled back when it fails. */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.SpringContext;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class SharkTransactionTemplate {

    public void execute(final SharkTransactionCallbackWithoutResult callback) {
        new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> {
            try {
                callback.doInSharkTransactionWithoutResult(new SharkTransaction() {
                }, status);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
    }

    public <T> T execute(final SharkTransactionCallback<T> callback) {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> {
            try {
                return callback.doInSharkTransaction(new SharkTransaction() {
                }, status);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

/* Stand-in for the workflow platform (see README): work done in an engine transaction. */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

public abstract class SharkTransactionCallbackWithoutResult {

    public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception;
}

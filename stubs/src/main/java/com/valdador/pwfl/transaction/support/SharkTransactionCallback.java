/* Stand-in for the workflow platform (see README): work done in an engine transaction, with a result. */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

public abstract class SharkTransactionCallback<T> {

    public abstract T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;
}

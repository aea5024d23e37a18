/* Stand-in for the workflow platform (see README): tells whether the thread is in an engine transaction. */
package com.valdador.pwfl.transaction;

public interface TransactionManagerHelper {

    boolean isExistingSharkTransaction();
}

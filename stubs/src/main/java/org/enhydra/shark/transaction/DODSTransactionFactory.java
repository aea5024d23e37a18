/* Stand-in for the workflow platform (see README): the engine's default transaction factory (Shark.conf
 * TransactionManagerClassName names the one the engine uses). */
package org.enhydra.shark.transaction;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public class DODSTransactionFactory {

    public void configure(CallbackUtilities cus) throws RootException {
    }

    public SharkInternalTransaction createTransaction() throws TransactionException {
        try {
            return new SharkDODSTransaction(DODS.getDatabaseManager().createTransaction());
        } catch (Exception e) {
            throw new TransactionException(e);
        }
    }
}

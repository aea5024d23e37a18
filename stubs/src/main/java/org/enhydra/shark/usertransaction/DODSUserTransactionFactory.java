/* Stand-in for the workflow platform (see README): the engine's default user-transaction factory (Shark.conf
 * UserTransactionManagerClassName names the one the engine uses). */
package org.enhydra.shark.usertransaction;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public class DODSUserTransactionFactory {

    public void configure(CallbackUtilities cus) throws RootException {
    }

    public UserTransaction createTransaction() throws TransactionException {
        try {
            return new SharkDODSUserTransaction(DODS.getDatabaseManager().createTransaction());
        } catch (Exception e) {
            throw new TransactionException(e);
        }
    }
}

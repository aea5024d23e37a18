/*
 * Shark DODS transaction that, on its first release, gives its slot back to
 * DODSExtendedTransactionFactory so a waiting creator can proceed; it logs the underlying
 * transaction's hash code on creation and on release.
 */
package com.talrarex.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.standard.StandardDBTransaction;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.transaction.SharkDODSTransaction;

public class SharkDODSExtendedTransaction extends SharkDODSTransaction 
{
	public static Logger log = Logger.getLogger(SharkDODSExtendedTransaction.class);
	
	public SharkDODSExtendedTransaction(DBTransaction transaction) 
	{
		super(transaction);
		log.info("Create Transaction:" + transaction.hashCode());
	}
	
	@Override
	public void release() throws TransactionException 
	{
		// Keeps a repeated release from decrementing the counter twice; only a
		// StandardDBTransaction can report itself released, and any other type always reads as not
		// released.
		if(isReleased())
			return;
		try {
			super.release();
		} finally {
			log.info("Release Transaction:" + transaction.hashCode());
			// Runs in finally so the slot is freed even if the parent release throws.
			DODSExtendedTransactionFactory.notifyAboutAvailableConnection();
		}
	}

	public boolean isReleased()
	{
		DBTransaction transaction = getDODSTransaction();
		return transaction instanceof StandardDBTransaction ? 
				((StandardDBTransaction) transaction).isReleased() : false;
	}
}

/*
 * Activity transaction variant that, like SharkDODSExtendedTransaction, returns its slot to
 * DODSExtendedTransactionFactory on its first release and logs creation and release by transaction
 * hash code.
 */
package com.talrarex.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.standard.StandardDBTransaction;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;

public class WfActivityExtendedTransactionImpl extends WfActivityTransactionImpl {

	public static Logger log = Logger.getLogger(WfActivityExtendedTransactionImpl.class);
	
	WfActivityExtendedTransactionImpl(DBTransaction transaction) 
	{
		super(transaction);
		log.info("Create Transaction:" + transaction.hashCode());
	}
	
	@Override
	public void release() throws TransactionException 
	{
		// Skips a second release so the factory counter drops once; only a StandardDBTransaction
		// can report itself released.
		if(isReleased())
			return;
		try {
			super.release();
		} finally {
			log.info("Release Transaction:" + transaction.hashCode());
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

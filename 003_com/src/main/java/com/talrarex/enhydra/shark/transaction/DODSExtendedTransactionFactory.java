/*
 * Limits how many DODS database transactions are open at once. Creation blocks while a static
 * counter is at the configured maximum, and resumes when a released transaction decrements the
 * counter and notifies a waiter. configure reads the limit, the abort timeout and whether this
 * factory is the configured transaction manager. The static creators use the counted path only in
 * that last case, and otherwise open an uncounted transaction directly. All counter access is
 * synchronized on the monitor of TRANSACTION_LOCK.
 */
package com.talrarex.enhydra.shark.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.talrarex.enhydra.shark.TransactionCalleeLogger;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.transaction.DODSTransactionFactory;

public class DODSExtendedTransactionFactory extends DODSTransactionFactory{

	public static Logger 			log 					= Logger.getLogger(DODSExtendedTransactionFactory.class);
	private static boolean 		factoryInUse 			= false;
	private static final String 	MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedTransactionFactory.maxTransactionCount";
	private static byte maxTransactionCount;
	private static final String TRANSACTION_FACTORY_PARAM_NAME = "TransactionManagerClassName";
	private static final Lock TRANSACTION_LOCK = new ReentrantLock();
	private static byte transactionCount = 0;
	private static final long WAIT_TIMEOUT = 10000;
	/**
	 * The default abort time is 600000 ms, ten minutes; configure can replace it with a value
	 * given in seconds.
	 */
	private static long abortTimeout = WAIT_TIMEOUT * 60;
	
	public static final WfActivityTransaction createWfActivityTransaction() throws TransactionException 
	{
		try {
			return factoryInUse ? 
					new WfActivityExtendedTransactionImpl(createDBTransaction()) :
					new WfActivityTransactionImpl(DODS.getDatabaseManager().createTransaction());
		} catch (Exception ex) {
			throw new TransactionException(ex);
		}
	}
	
	public static final ChangeUserTransaction createChangeUserTransaction() throws TransactionException 
	{
		try {
			return factoryInUse ? 
					new ChangeUserTransaction(createDBTransaction()) :
					new ChangeUserTransaction(DODS.getDatabaseManager().createTransaction());
		} catch (Exception ex) {
			throw new TransactionException(ex);
		}
	}
	
	public static final void notifyAboutAvailableConnection() {
		// Uses the object's built-in monitor, not the Lock methods, so this notify pairs with the
		// wait in createDBTransaction on the same monitor.
		synchronized(TRANSACTION_LOCK) {
			transactionCount--;
			log.info("notifyAboutAvailableConnection transactionCount:"+transactionCount);
			// notify wakes a single waiter, which matches the single slot freed here.
			TRANSACTION_LOCK.notify();
		}
	}
	
	private static DBTransaction createDBTransaction() throws InterruptedException, DatabaseManagerException, SQLException {
		long started = System.currentTimeMillis();
		while(true) {
			synchronized(TRANSACTION_LOCK) {
				log.info("createDBTransaction transactionCount:"+transactionCount+" maxTransactionCount:"+maxTransactionCount);
				// The loop re-checks after every wake-up or 10-second wait, so a wake-up that
				// finds no free slot simply waits again.
				if(transactionCount >= maxTransactionCount) {
					long elapsed = System.currentTimeMillis() - started;
					// Elapsed time counts from the first attempt, and a timeout of zero or less
					// waits without limit.
					if ((abortTimeout > 0) && (elapsed > abortTimeout)) {
						log.warn("createDBTransaction: ABORTING - TIMED OUT (possible deadlock)");
						throw new RuntimeException("Waiting for SharkTransaction aborted. Timeout elapsed ["+abortTimeout+"]");
					}
					TRANSACTION_LOCK.wait(WAIT_TIMEOUT);
				} else {
					DBTransaction dbtransaction = DODS.getDatabaseManager().createTransaction();
					// The count rises only after createTransaction returns, so a failure there
					// leaves it unchanged.
					transactionCount++;
					log.info("createDBTransaction transactionId: " + dbtransaction.hashCode() + ", transactionCount:"+transactionCount);
					TransactionCalleeLogger.logCallee(log, dbtransaction);
					return dbtransaction;
				}
			}
		}
	}
	
	@Override
	public void configure(CallbackUtilities cus) throws RootException {
		super.configure(cus);
		// Parsed as a byte, so a limit above 127 fails with NumberFormatException; a missing
		// property gives 1.
		maxTransactionCount = Byte.parseByte(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "1"));
		// True only when TransactionManagerClassName names exactly this class.
		factoryInUse = DODSExtendedTransactionFactory.class.getName().equals(cus.getProperty(TRANSACTION_FACTORY_PARAM_NAME));
		String timeout = cus.getProperty("DODSExtendedTransactionFactory.timeout");
        if ( StringUtils.isNotBlank(timeout) ) {
        	// Converts seconds to milliseconds, e.g. "30" becomes 30000.
        	abortTimeout = Long.parseLong(timeout)*1000;
        }
		log.info("configure maxTransactionCount:"+maxTransactionCount);
		log.info("configure abortTimeout:"+abortTimeout +" [ms]");
	}

	/**
	 * Unlike the static creators, this always goes through the counted path.
	 */
	public SharkInternalTransaction createTransaction() throws TransactionException {
		try {
			return new SharkDODSExtendedTransaction(createDBTransaction());
		} catch (Exception ex) {
			throw new TransactionException(ex);
		}
	}
	
	public static byte getTransactionCount() {
		return transactionCount;}
	
}

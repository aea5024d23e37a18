/*
 * Caps how many DODS database transactions can be open at once for Shark user transactions.
 * createTransaction calls createDBTransaction, which uses the monitor of TRANSACTION_LOCK to guard
 * a static counter. When a slot is free it opens a new DBTransaction and increments the counter.
 * When none is free it waits up to WAIT_TIMEOUT, retries, and throws once abortTimeout has passed.
 * notifyAboutAvailableConnection, called when a user transaction is released, decrements the
 * counter and wakes one waiter. configure has to run first, because until then maxTransactionCount
 * is 0 and every request waits.
 */
package com.talrarex.enhydra.shark.usertransaction;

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
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.usertransaction.DODSUserTransactionFactory;

public class DODSExtendedUserTransactionFactory extends DODSUserTransactionFactory {
	
	public static Logger log = Logger.getLogger(DODSExtendedUserTransactionFactory.class);
	
	private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedUserTransactionFactory.maxTransactionCount";
        /**
         * Parsed as a byte, so configured values above 127 fail in configure.
         */
        private static byte maxTransactionCount;
	private static final Lock TRANSACTION_LOCK = new ReentrantLock();
	private static byte transactionCount = 0;	
	private static final long WAIT_TIMEOUT = 10000L; //10 seconds
        /**
         * Given in milliseconds; the default of 600000 is ten minutes, and a value of zero or
         * below disables the abort.
         */
        private static long abortTimeout = 600000L;
	
	
	public DODSExtendedUserTransactionFactory() {
	}
	
	/**
	 * Decrements with no lower bound, so it must be called exactly once for each transaction
	 * created here.
	 */
	static public final void notifyAboutAvailableConnection() {
		synchronized (TRANSACTION_LOCK) {
			--transactionCount;
			log.info("notifyAboutAvailableConnection userTransactionCount:" + transactionCount);
			TRANSACTION_LOCK.notify();
		}
	}
	
	private static DBTransaction createDBTransaction() throws InterruptedException, DatabaseManagerException, SQLException {
		long started = System.currentTimeMillis();
		while (true) {
			synchronized (TRANSACTION_LOCK) {
				log.info("createUserDBTransaction transactionCount:" + transactionCount + " maxTransactionCount:" + maxTransactionCount);
				// With max 2 and count 2, the caller waits up to 10 s or until notified, then
				// rechecks the count on the next loop pass.
				if (transactionCount >= maxTransactionCount) {
					// give up when no transaction became available within the abort timeout
					long elapsed = System.currentTimeMillis() - started;
					// Elapsed time is measured from the first attempt, so with the default timeout
					// a caller gives up after about sixty 10-second waits.
					if (abortTimeout > 0 && elapsed > abortTimeout) {
						log.warn("createUserDBTransaction: ABORTING - TIMED OUT (possible deadlock)");
						throw new RuntimeException("Waiting for UserTransaction aborted. Timeout elapsed [" + abortTimeout + "]");
					}
					TRANSACTION_LOCK.wait(WAIT_TIMEOUT);
				} else {
					// The counter is incremented only after creation succeeds, so a failing
					// createTransaction does not use up a slot.
					DBTransaction transaction = DODS.getDatabaseManager().createTransaction();
					++transactionCount;
					log.info("createUserDBTransaction transactionId: " + transaction.hashCode() + ", transactionCount:" + transactionCount);
					TransactionCalleeLogger.logCallee(log, transaction);
					return transaction;
				}
			}
		}
	}
	
	@Override
	public void configure(CallbackUtilities cus) throws RootException {
		super.configure(cus);
                // The timeout property is read in seconds and converted to milliseconds, for
                // example 30 becomes 30000.
                maxTransactionCount = Byte.parseByte(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "1"));
                String timeout = cus.getProperty("DODSExtendedUserTransactionFactory.timeout");
                if (StringUtils.isNotBlank(timeout))
                    abortTimeout = Long.parseLong(timeout) * 1000L;
		log.info("configure maxUserTransactionCount:" + maxTransactionCount);
                log.info("configure abortTimeout:" + abortTimeout + " [ms]");
	}

	public UserTransaction createTransaction() throws TransactionException {
		try {
			// Any failure, including InterruptedException and the abort RuntimeException, reaches
			// the caller wrapped in TransactionException.
			return new SharkDODSExtendedUserTransaction(this.createDBTransaction());
		} catch (Exception ex) {
			throw new TransactionException(ex);
		}
	}
		
}

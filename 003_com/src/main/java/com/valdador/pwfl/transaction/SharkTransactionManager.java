/*
 * Adapts Shark engine transactions to Spring's AbstractPlatformTransactionManager, keeping the
 * current SharkTransaction and a rollback-only flag in per-thread storage. Spring calls
 * doGetTransaction and isExistingTransaction to choose between joining and doBegin, then ends with
 * doCommit or doRollback, which unlock processes, release the transaction and empty the thread
 * slot. When this thread holds no transaction of its own, lookups fall back to the one held by
 * WfActivityTransactionManager, so Shark-managed code inside a workflow-activity transaction joins
 * it.
 */
package com.valdador.pwfl.transaction;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.valdador.pwfl.util.exception.ServiceException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class SharkTransactionManager extends AbstractPlatformTransactionManager {

	private static Logger log = Logger.getLogger(SharkTransactionManager.class);
	
	private static final long serialVersionUID = 1L;

	private Shark shark;
	
	@Autowired
	private WfActivityTransactionManager wfActTxManager;
	
	/**
	 * Transaction owned by the current thread; removed after commit or rollback so a reused thread
	 * starts without the finished transaction.
	 */
	private ThreadLocal<SharkTransaction> threadLocal = new ThreadLocal<SharkTransaction>();
	
	/**
	 * Set by doSetRollbackOnly; doCommit checks it and rolls back instead of committing.
	 */
	private ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();
	
	public Shark getShark() {	
		if (shark == null) {
			shark = Shark.getInstance();
		}
		return shark;
	}
	
	/***
	 * Ta metoda ustawia podana transakcje sharkowa
	 * jako aktualna dla tego watku. Pozwala to na korzystanie
	 * z tej transakcji przez servisy sharkowe.
	 */
	public void setTransaction(SharkTransaction transaction) {
		if (transaction == null) {
			throw new NullPointerException("Nie podano transakcji");
		}
		
		// Only this manager's own slot is checked; once stored, doGetTransaction returns the
		// transaction and Spring joins it instead of beginning a new one.
		if (isExistingTransaction(threadLocal.get())) {
			throw new ServiceException("" +
				"W aktualnym wątku jest już uruchomiona transakcja. " +
				"Nie można ustawić podanej transakcji");
		}
		
		threadLocal.set(transaction);
	}
	
	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition)
			throws TransactionException {
		try {
			// Only the new Shark transaction is stored; the transaction argument and the
			// definition's settings are not used.
			SharkTransaction sharkTx = getShark().createTransaction();
			threadLocal.set(sharkTx);
		} catch (org.enhydra.shark.api.TransactionException e) {
			throw new SharkTransactionException(e.getMessage());
		}
	}

	public void doCommit(DefaultTransactionStatus status) throws SharkTransactionException {
		// doRollback also clears the flag and the slot before the exception is thrown, so nothing
		// stays open.
		if (Boolean.TRUE.equals(rollbackOnly.get())) {
			doRollback(status);
			throw new UnexpectedRollbackException("Transakcja została oznaczona tylko do wycofania");
		}
		try {
			getSharkTransaction().commit();
			
			// Cleanup follows only a successful commit; a failed commit goes through doRollback,
			// which does the same cleanup.
			clearSharkTransaction(getSharkTransaction());
			threadLocal.remove();
		} catch (org.enhydra.shark.api.TransactionException e) {
			doRollback(status);
			throw new SharkTransactionException(e.getMessage());
		}
	}

	protected Object doGetTransaction() throws TransactionException {
		Object tx = threadLocal.get();
		
		// Example: no own transaction and no WfActivity transaction yields a plain Object that
		// isExistingTransaction rejects, so Spring calls doBegin; with WfActivity transaction W
		// set, W is returned and Spring joins it.
		if(tx==null && wfActTxManager.getSharkTransaction()==null){
			return new Object();
		}else{
		if(wfActTxManager.getSharkTransaction()!=null) return wfActTxManager.getSharkTransaction();
		else return tx;
		}
	}
	
	public SharkTransaction getSharkTransaction() {
		SharkTransaction st=threadLocal.get();
		// The own transaction wins; otherwise the WfActivity manager's is returned, which may also
		// be null.
		if(st==null) return wfActTxManager.getSharkTransaction();
		else return st;
	}

	protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
		// Cleared first so the flag cannot carry over to the next transaction on this thread, even
		// if rollback fails.
		rollbackOnly.remove();
		try {
			try {
				getSharkTransaction().rollback();
			} finally {
				// Runs even when rollback throws, so unlocking, release and emptying the slot
				// happen before the exception is wrapped.
				clearSharkTransaction(getSharkTransaction());
				threadLocal.remove();
			}
		} catch (org.enhydra.shark.api.TransactionException e) {
			throw new SharkTransactionException(e.getMessage());
		}
	}
	
	/**
	 * A joined WfActivity transaction is marked for rollback in its own manager.
	 */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) throws TransactionException {
		if (status.getTransaction() instanceof WfActivityTransaction) {
			wfActTxManager.doSetRollbackOnly(status);
		} else {
			rollbackOnly.set(Boolean.TRUE);
		}
	}
	
	protected boolean isExistingTransaction(Object transaction) throws TransactionException {
		// A WfActivityTransaction counts too, so a joined workflow-activity transaction is treated
		// as existing.
		if (transaction != null && (SharkTransaction.class.isInstance(transaction) || WfActivityTransaction.class.isInstance(transaction))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Separate catches let release run even if unlocking failed; both failures are only logged.
	 */
	private void clearSharkTransaction(SharkTransaction st) throws org.enhydra.shark.api.TransactionException {
		try {
			Shark.getInstance().unlockProcesses(st);
		} catch (Exception e) {
			log.error("Błąd podczas unlockowania transakcji. Prawdopodobnie już wcześniej była unlockowana", e);
		}
		try {
			st.release();
		} catch (org.enhydra.shark.api.TransactionException e) {
			log.error("Błąd podczas uwalniania transakcji." + e.getMessage(), e);
		}
	}
}

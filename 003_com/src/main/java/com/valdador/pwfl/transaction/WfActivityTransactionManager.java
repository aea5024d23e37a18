/*
 * Spring transaction manager for WfActivityTransaction objects made by
 * DODSExtendedTransactionFactory, kept per thread with a rollback-only flag.
 * SharkTransactionManager reads the stored transaction through getSharkTransaction to join it, and
 * forwards rollback-only marks for it to doSetRollbackOnly here. Commit and rollback do nothing
 * when the thread holds no transaction; otherwise they end by unlocking processes, releasing the
 * transaction and emptying the thread slot.
 */
package com.valdador.pwfl.transaction;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.valdador.pwfl.util.exception.ServiceException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class WfActivityTransactionManager extends AbstractPlatformTransactionManager{
	
	private static Logger log = Logger.getLogger(WfActivityTransactionManager.class);
	
	private static final long serialVersionUID = 1L;

	private Shark shark;
	
	/**
	 * The thread's WfActivityTransaction; SharkTransactionManager falls back to it when it holds
	 * none of its own.
	 */
	private ThreadLocal<WfActivityTransaction> threadLocal = new ThreadLocal<WfActivityTransaction>();
	
	/**
	 * Set here and by SharkTransactionManager's delegated rollback-only marks; read by doCommit.
	 */
	private ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();
	
	/**
	 * Protected, but SharkTransactionManager can call it because both classes are in the same
	 * package.
	 */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) throws TransactionException {
		rollbackOnly.set(Boolean.TRUE);
	}
	
	/***
	 * Ta metoda ustawia podana transakcje shark'owa
	 * jako aktualna dla tego watku. Pozwala to na korzystanie
	 * z tej transakcji przez servisy shark'owe.
	 */
	public void setTransaction(WfActivityTransaction transaction) {
		if (transaction == null) {
			throw new NullPointerException("Nie podano transakcji");
		}
		
		// Refuses a second transaction on this thread; a set transaction is then joined by this
		// manager and by SharkTransactionManager.
		if (isExistingTransaction(threadLocal.get())) {
			throw new ServiceException("" +
				"W aktualnym wątku jest już uruchomiona transakcja. " +
				"Nie można ustawić podanej transakcji");
		}
		
		threadLocal.set(transaction);
	}
	
	public Shark getShark() {	
		if (shark == null) {
			shark = Shark.getInstance();
		}
		return shark;
	}
	
	public void setShark(Shark shark) {
		this.shark = shark;
	}
	
	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition)
			throws TransactionException {
		try {
			// The factory is called statically; neither the injected Shark nor the definition's
			// settings are used.
			WfActivityTransaction sharkTx = DODSExtendedTransactionFactory.createWfActivityTransaction();
			threadLocal.set(sharkTx);
		} catch (org.enhydra.shark.api.TransactionException e) {
			throw new SharkTransactionException(e.getMessage());
		}
	}

	public void doCommit(DefaultTransactionStatus status) throws SharkTransactionException {
		// A rollback-only mark turns commit into a rollback followed by
		// UnexpectedRollbackException.
		if (Boolean.TRUE.equals(rollbackOnly.get())) {
			doRollback(status);
			throw new UnexpectedRollbackException("Transakcja została oznaczona tylko do wycofania");
		}
		try {
			// With no stored transaction, commit is a no-op.
			if(getSharkTransaction()!=null){
				getSharkTransaction().commit();
				
				clearSharkTransaction(getSharkTransaction());
				threadLocal.remove();
			}
		} catch (org.enhydra.shark.api.TransactionException e) {
			// A failed commit is rolled back here, which also unlocks, releases and clears the
			// slot.
			doRollback(status);
			throw new SharkTransactionException(e.getMessage());
		}
	}

	protected Object doGetTransaction() throws TransactionException {
		Object tx = threadLocal.get();
		// Example: an empty slot yields a plain Object that isExistingTransaction rejects, so
		// Spring calls doBegin; a stored transaction is a SharkTransaction and is joined.
		if(tx==null){
			return new Object();
		}else{
			return tx;
		}
	}
	
	public WfActivityTransaction getSharkTransaction() {
		return threadLocal.get();
	}

	protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
		// Cleared first so the flag cannot leak into the next transaction on this thread.
		rollbackOnly.remove();
		try {
			if(getSharkTransaction()!=null){
				getSharkTransaction().rollback();
	
				clearSharkTransaction(getSharkTransaction());
				threadLocal.remove();
			}
		} catch (org.enhydra.shark.api.TransactionException e) {
			// Rollback failures are logged with the stack trace, then rethrown as
			// SharkTransactionException.
			log.error(e,e);
			throw new SharkTransactionException(e.getMessage());
		}
	}
	
	protected boolean isExistingTransaction(Object transaction) throws TransactionException {
		// WfActivityTransaction qualifies because it is a SharkTransaction, as the call to
		// clearSharkTransaction requires.
		if (transaction != null && SharkTransaction.class.isInstance(transaction)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Separate catches let release run even if unlocking failed; either failure is only logged.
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

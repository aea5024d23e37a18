/*
 * Spring transaction manager for Shark UserTransaction objects, created per transaction and kept
 * in per-thread storage along with a rollback-only flag. Spring uses doGetTransaction and
 * isExistingTransaction to choose between joining and doBegin, then ends with doCommit or
 * doRollback, which release the transaction and empty the thread slot. Unlike the Shark manager it
 * has no fallback to another manager, and it leaves rollback after a failed commit to Spring.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.exception.ServiceException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class UserTransactionManager extends AbstractPlatformTransactionManager{
	
	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(UserTransactionManager.class);
	
	/**
	 * Current thread's UserTransaction; removed after a successful commit and in every rollback.
	 */
	private ThreadLocal<UserTransaction> threadLocal = new ThreadLocal<UserTransaction>();
	
	/**
	 * Set by doSetRollbackOnly and read by doCommit; removed in doRollback's finally block.
	 */
	private ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();
	
	private Shark shark;
	
	/***
	 * Ta metoda ustawia podana transakcje sharkowa
	 * jako aktualna dla tego watku. Pozwala to na korzystanie
	 * z tej transakcji przez servisy sharkowe.
	 */
	public void setTransaction(UserTransaction transaction) {
		if (transaction == null) {
			throw new NullPointerException("Nie podano transakcji");
		}
		
		// Only this manager's own slot is checked; once set, doGetTransaction returns the
		// transaction and Spring joins it.
		if (isExistingTransaction(threadLocal.get())) {
			throw new ServiceException("" +
				"W aktualnym wątku jest już uruchomiona transakcja. " +
				"Nie można ustawić podanej transakcji");
		}
		
		threadLocal.set(transaction);
	}
	
	public UserTransactionManager() {
		// Makes Spring fail early on a transaction globally marked rollback-only, and call
		// doRollback when doCommit throws, so doCommit does not roll back a failed commit itself.
		setFailEarlyOnGlobalRollbackOnly(true);
		setRollbackOnCommitFailure(true);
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
			// Shark creates the UserTransaction; the definition's settings are not applied.
			threadLocal.set(getShark().createUserTransaction());
		} catch (org.enhydra.shark.api.TransactionException e) {
			log.error("Nie udało się utworzyć transakcji", e);
			throw new SharkTransactionException(e.getMessage());
		}
	}
	
	@Override
	public void doCommit(DefaultTransactionStatus status)
			throws TransactionException {
		// A rollback-only mark turns commit into a rollback followed by
		// UnexpectedRollbackException.
		if (Boolean.TRUE.equals(rollbackOnly.get())) {
			doRollback(status);
			throw new UnexpectedRollbackException("Transakcja oznaczona do wycofania");
		}
		try {
			getUserTransaction().commit();
			// Release and slot removal follow only a successful commit; after a failed Shark
			// commit, Spring's rollback-on-failure path calls doRollback, which releases and
			// empties the slot.
			getUserTransaction().release();
			log.debug("Zatwierdzono transakcję");
			threadLocal.remove();
		} catch (org.enhydra.shark.api.TransactionException e) {
			log.error("Nie udało się zatwierdzić transakcji");
			throw new SharkTransactionException(e.getMessage());
		}
	}

	@Override
	protected Object doGetTransaction() throws TransactionException {
		log.debug("Pobieram obiekt transakcji");
		Object tx = threadLocal.get();
		// The placeholder Object fails isExistingTransaction, so Spring begins a new transaction;
		// a stored UserTransaction is joined instead.
		if (tx == null) {
			log.debug("Nie ma otwartej transakcji");
			return new Object();
		} else {
			log.debug("Istnieje otwarta transakcja");
			return tx;
		}
	}

	public UserTransaction getUserTransaction() {
		return threadLocal.get();
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status)
			throws TransactionException {
		try {
			try {
				getUserTransaction().rollback();
			} finally {
				// Released even when rollback throws.
				getUserTransaction().release();
			}
			log.debug("Wykonałem rollback transakcji");
		} catch (org.enhydra.shark.api.TransactionException e) {
			log.debug("Nie udalo sie wycować transakcji", e);
			throw new SharkTransactionException(e.getMessage());
		} finally {
			// Empties both per-thread slots whether rollback succeeded or not, so the next
			// transaction on this thread starts clean.
			threadLocal.remove();
			rollbackOnly.remove();
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status)
			throws TransactionException {
		rollbackOnly.set(Boolean.TRUE);
	}

	@Override
	protected boolean isExistingTransaction(Object transaction)
			throws TransactionException {
		// Only a UserTransaction counts; the placeholder from doGetTransaction does not.
		if (transaction != null && UserTransaction.class.isInstance(transaction)) {
			return true;
		} else {
			return false;
		}
	}

}

/* Stand-in for the workflow platform (see README): runs work with the Hibernate session in a transaction. */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionWrapper {

    private static final TransactionWrapper INSTANCE = new TransactionWrapper();

    public interface SessionWork<T> {
        T doInSession(Session session) throws Exception;
    }

    public static TransactionWrapper get() {
        return INSTANCE;
    }

    /**
     * Runs the work in a transaction of its own (one the caller is in is suspended), so that a
     * failed unit of work rolls back only itself.
     */
    public <T> T doInHibernateTransaction(final SessionWork<T> work) {
        TransactionTemplate transaction = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class));
        transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return transaction.execute(status -> {
            try {
                return work.doInSession(SpringContext.getBean(SessionFactory.class).getCurrentSession());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

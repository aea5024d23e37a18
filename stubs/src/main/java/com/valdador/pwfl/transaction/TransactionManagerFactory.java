/* Stand-in for the workflow platform (see README): the platform's transaction managers. */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.orm.hibernate4.HibernateTransactionManager;

public class TransactionManagerFactory {

    public static HibernateTransactionManager getHibernateTransactionManager() {
        return SpringContext.getBean(HibernateTransactionManager.class);
    }
}

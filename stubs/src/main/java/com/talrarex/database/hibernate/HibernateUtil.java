/* Stand-in for the workflow platform (see README): the platform's Hibernate session factory and database vendor.
 * Outside a Spring transaction the factory's current session is the thread's own (opened on first use; the code
 * begins and commits its transaction and closes it), as the platform's older code expects. */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.SessionFactory;

public class HibernateUtil {

    private static final ThreadLocal<org.hibernate.Session> SESSION = new ThreadLocal<org.hibernate.Session>();

    /** The thread's own session (opened on first use, apart from any Spring transaction), for work in its own transactions. */
    public static org.hibernate.Session getSession() {
        org.hibernate.Session session = SESSION.get();
        if (session == null || !session.isOpen()) {
            session = getSessionFactory().openSession();
            SESSION.set(session);
        }
        return session;
    }

    public static void closeSession() {
        org.hibernate.Session session = SESSION.get();
        SESSION.remove();
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    /** Stand-in internals: runs work with the session of the thread's Spring transaction (one is begun if none). */
    public static <T> T inTransaction(final java.util.function.Function<org.hibernate.Session, T> work) {
        return new org.springframework.transaction.support.TransactionTemplate(
                SpringContext.getBean(org.springframework.transaction.PlatformTransactionManager.class))
                .execute(status -> work.apply(getSessionFactory().getCurrentSession()));
    }

    public enum DatabaseVendor {
        PostgreSQL, MicrosoftSQLServer, MicrosoftSQLServer2005, MicrosoftSQLServer2008, Oracle
    }

    private static final ThreadLocal<org.hibernate.Session> THREAD_SESSION = new ThreadLocal<org.hibernate.Session>();

    public static SessionFactory getSessionFactory() {
        final SessionFactory factory = SpringContext.getBean(SessionFactory.class);
        return (SessionFactory) java.lang.reflect.Proxy.newProxyInstance(HibernateUtil.class.getClassLoader(),
                new Class<?>[] {SessionFactory.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("getCurrentSession")
                            && !org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
                        org.hibernate.Session session = THREAD_SESSION.get();
                        if (session == null || !session.isOpen()) {
                            session = factory.openSession();
                            THREAD_SESSION.set(session);
                        }
                        return session;
                    }
                    try {
                        return method.invoke(factory, arguments);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public static DatabaseVendor getDatabaseVendor() {
        DatabaseType type = DatabaseConfig.fromShark().connection().getType();
        switch (type) {
            case MSSQL:
                return DatabaseVendor.MicrosoftSQLServer2008;
            case Oracle:
                return DatabaseVendor.Oracle;
            default:
                return DatabaseVendor.PostgreSQL;
        }
    }
}

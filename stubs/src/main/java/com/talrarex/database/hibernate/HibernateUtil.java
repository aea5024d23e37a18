/* Stand-in for the workflow platform (see README): the platform's Hibernate session factory and database vendor. */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.SessionFactory;

public class HibernateUtil {

    public enum DatabaseVendor {
        PostgreSQL, MicrosoftSQLServer, MicrosoftSQLServer2005, MicrosoftSQLServer2008, Oracle
    }

    public static SessionFactory getSessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    /** A session of its own on the platform database; the caller runs its work in the session's transaction. */
    public static org.hibernate.Session getSession() {
        return getSessionFactory().openSession();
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

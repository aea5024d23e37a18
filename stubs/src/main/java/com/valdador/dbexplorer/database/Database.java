/* Stand-in for the workflow platform (see README): the database behind one alias: sessions on it run in one transaction each. */
package com.valdador.dbexplorer.database;

import com.valdador.dbexplorer.alias.Alias;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class Database {

    private final Alias alias;
    private final DatabaseType type;
    private DataSource dataSource;
    private SessionFactory sessionFactory;

    public Database(Alias alias) {
        this.alias = alias;
        this.type = DatabaseType.fromUrl(alias.getUrl());
    }

    /**
     * Opens a Hibernate session on the alias's database, runs the unit in a transaction and commits
     * it; if the unit fails the transaction is rolled back and the failure passed on (checked
     * exceptions wrapped).
     */
    public <T> T withinSession(SessionUnit<T> unit) {
        Session session = sessionFactory().openSession();
        Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            T result = unit.doWork(new DatabaseSession(this, session));
            transaction.commit();
            return result;
        } catch (Exception e) {
            if (transaction != null && transaction.isActive()) {
                try {
                    transaction.rollback();
                } catch (RuntimeException rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Database work on alias " + alias.getName() + " failed", e);
        } finally {
            session.close();
        }
    }

    public boolean handles(DatabaseType databaseType) {
        return type == databaseType;
    }

    public Schema getSchema() {
        return new Schema(this, null);
    }

    synchronized DataSource dataSource() {
        if (dataSource == null) {
            DriverManagerDataSource ds = new DriverManagerDataSource(alias.getUrl(), alias.getUser(), alias.getPassword());
            String driver = alias.getDriver();
            if (driver == null && type == DatabaseType.POSTGRES) {
                driver = "org.postgresql.Driver";
            } else if (driver == null && type == DatabaseType.ORACLE) {
                driver = "oracle.jdbc.OracleDriver";
            } else if (driver == null && type == DatabaseType.SQLSERVER && alias.getUrl().toLowerCase().startsWith("jdbc:sqlserver:")) {
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            }
            if (driver != null) {
                ds.setDriverClassName(driver);
            }
            dataSource = ds;
        }
        return dataSource;
    }

    private synchronized SessionFactory sessionFactory() {
        if (sessionFactory == null) {
            Configuration configuration = new Configuration();
            // No dialect is set: Hibernate picks it from the database it connects to.
            configuration.getProperties().put(AvailableSettings.DATASOURCE, dataSource());
            sessionFactory = configuration.buildSessionFactory(
                    new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
        }
        return sessionFactory;
    }
}

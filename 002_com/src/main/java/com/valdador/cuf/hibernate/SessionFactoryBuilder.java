/*
 * Creates a Hibernate session factory from a DatabaseConfig. The dialect is always set from the
 * config. A JNDI data source is used when the config names one, and otherwise the JDBC driver,
 * url, user name and password are used.
 */
package com.valdador.cuf.hibernate;

import com.valdador.cuf.database.config.DatabaseConfig;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * Builds a Hibernate session factory for native queries on an outside database; the caller
 * closes it.
 */
public class SessionFactoryBuilder {

	public static SessionFactory buildSessionFactory(DatabaseConfig config) {
		Configuration cfg = new Configuration();
		cfg.setProperty("hibernate.dialect", config.getDialectClassName());
		// When a data source name is set, any JDBC url and credentials in the config are ignored.
		if (config.getConnectionDatasource() != null) {
			cfg.setProperty("hibernate.connection.datasource", config.getConnectionDatasource());
		} else {
			cfg.setProperty("hibernate.connection.driver_class", config.getDriverClassName());
			cfg.setProperty("hibernate.connection.url", config.getUrl());
			cfg.setProperty("hibernate.connection.username", config.getUserName());
			cfg.setProperty("hibernate.connection.password", config.getPassword());
		}
		// Hibernate's built-in pool is limited to one connection, which only matters for the JDBC
		// settings.
		cfg.setProperty("hibernate.connection.pool_size", "1");
		// The service registry is built from the same properties, so the settings above take
		// effect.
		return cfg.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build());
	}
}

package com.valdador.cuf.common.db.utils;

import com.talrarex.database.hibernate.HibernateUtil;

/**
 * Information about the main (system) database of the platform.
 */
public class MainDBInfo {

	/**
	 * Database engines the system database may run on.
	 */
	public enum DBType {
		ORACLE, POSTGRESQL, MSSQL
	}

	/**
	 * Returns the engine of the system database, as given by the platform's database vendor.
	 * 
	 * @return type of the system database
	 */
	public static DBType getMainDBType() {
		switch (HibernateUtil.getDatabaseVendor()) {
		case Oracle:
			return DBType.ORACLE;
		case MicrosoftSQLServer:
		case MicrosoftSQLServer2005:
		case MicrosoftSQLServer2008:
			return DBType.MSSQL;
		case PostgreSQL:
			return DBType.POSTGRESQL;
		default:
			throw new IllegalArgumentException("Unsupported database vendor: " + HibernateUtil.getDatabaseVendor());
		}
	}
}

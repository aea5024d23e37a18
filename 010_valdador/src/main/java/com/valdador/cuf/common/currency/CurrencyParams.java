package com.valdador.cuf.common.currency;

/**
 * The currency route's request: the database to read the rates from and the day (yyyy-MM-dd).
 */
public class CurrencyParams {

	private String dbName;
	private String date;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

/*
 * Reads and writes exchange rates with plain JDBC and parses currency lists. Each database method
 * opens its own connection through DBManagement.ConnectToDB and closes it in finally, so the
 * methods share no state and can be called in any order. save inserts a list as one batch,
 * clearRatesBeforeDate prunes rows older than a date, and getExtremeCurrencyDate reports the
 * newest or oldest stored date. getCurrencySet is pure string parsing and needs no database.
 */
package com.talrarex.CUF.database.currencyExchangeRates;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Odczyt i zapis kursow walut (tabela pm_currencyexchangerates).
 */
public class CurrencyExchangeRateManager {

	/**
	 * Kody walut z listy rozdzielonej przecinkami lub srednikami, np. "EUR;USD", bez pustych pozycji.
	 */
	public static List<String> getCurrencySet(String tableWithCurrency) {
		List<String> currencies = new ArrayList<String>();
		if (tableWithCurrency == null) {
			return currencies;
		}
		// Semicolons and commas both separate codes, and each piece is trimmed before the
		// duplicate check; "EUR; USD,,EUR" gives [EUR, USD]. The check is case-sensitive, so "eur"
		// would be kept beside "EUR".
		for (String code : tableWithCurrency.split("[;,]")) {
			if (!code.trim().isEmpty() && !currencies.contains(code.trim())) {
				currencies.add(code.trim());
			}
		}
		return currencies;
	}

	/**
	 * Usuwa kursy z dni wczesniejszych niz podana data.
	 */
	public static void clearRatesBeforeDate(Date date) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement("delete from pm_currencyexchangerates where ratedate < ?");
			// The comparison is strict, so rows dated exactly at the given instant stay. A null
			// date throws here, and finally still closes the connection.
			pstm.setTimestamp(1, new Timestamp(date.getTime()));
			pstm.executeUpdate();
		} finally {
			DbUtils.closeQuietly(pstm);
			DbUtils.closeQuietly(con);
		}
	}

	/**
	 * @param latest true - data najnowszego zapisanego kursu, false - najstarszego; null gdy nie ma kursow
	 */
	public static Date getExtremeCurrencyDate(boolean latest) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			// The SQL text can take only two forms, the max or the min aggregate, chosen by the
			// boolean.
			pstm = con.prepareStatement("select " + (latest ? "max" : "min") + "(ratedate) from pm_currencyexchangerates");
			rs = pstm.executeQuery();
			// An aggregate over an empty table still returns one row, holding SQL NULL, which
			// comes back as null and makes the method return null.
			Timestamp date = rs.next() ? rs.getTimestamp(1) : null;
			return date == null ? null : new Date(date.getTime());
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
	}

	public static void save(List<CurrencyExchangeRate> rates) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement("insert into pm_currencyexchangerates (ratedate, name, conversion, code, rate) values (?, ?, ?, ?, ?)");
			for (CurrencyExchangeRate rate : rates) {
				// Every rate needs a date, or unboxing getTime throws before anything is sent.
				// Conversion and rate go through setObject because they are wrapper types.
				pstm.setTimestamp(1, new Timestamp(rate.getDate().getTime()));
				pstm.setString(2, rate.getName());
				pstm.setObject(3, rate.getConversion());
				pstm.setString(4, rate.getCode());
				pstm.setObject(5, rate.getRate());
				pstm.addBatch();
			}
			// All rows go to the database in one batch after the loop. An empty list sends an
			// empty batch.
			pstm.executeBatch();
		} finally {
			DbUtils.closeQuietly(pstm);
			DbUtils.closeQuietly(con);
		}
	}
}

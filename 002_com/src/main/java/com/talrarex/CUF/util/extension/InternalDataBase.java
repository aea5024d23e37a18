/*
 * Gives static helpers to get a JDBC connection from DataSourceFactory, close it, and run a raw
 * SQL string on a caller's connection, returning every row, only the first row, or nothing. The
 * caller opens the connection with connect, passes it to any execute method and closes it with
 * distconnect. The execute methods close their own statement but never the connection. Before each
 * statement the connection is switched to read-uncommitted isolation when the driver supports it,
 * and that setting stays on the connection afterwards.
 */
package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public class InternalDataBase {

	public static Logger	log	= Logger.getLogger(InternalDataBase.class);


	/**
	 * Metoda sluzaca do polaczenia z baza danych
	 * 
	 * @return
	 * @throws NamingException
	 * @throws SQLException
	 */
	public static Connection connect() throws NamingException, SQLException {
		log.trace("************** connect() *************");
		try {
			Connection con = null;
			DataSource dataSource = DataSourceFactory.getDataSource();
			con = dataSource.getConnection();
			log.info("Uzyskano polaczenie");
			return con;
		} catch (SQLException e) {
			// The SQLException is rethrown unchanged. The caller owns the returned connection and
			// must release it, for instance through distconnect.
			throw e;
		}
	}

	/**
	 * Metoda sluzaca do rozlaczenia z bazą danych
	 * 
	 * @param con
	 * @throws SQLException
	 */
	public static void distconnect(Connection con)
			throws SQLException {
		log.trace("************************* distconnect(Connection) ********************");
		try {
			// A null or already-closed connection is skipped, yet "Rozlaczono" is still logged.
			if (con != null) {
				if (!con.isClosed()) {
					con.close();
				}
			}

			log.info("Rozlaczono");
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * <p>
	 * Metoda sluzaca do wykonywania zapytan do bazy danych.
	 * </p>
	 * 
	 * @param con
	 * @param query
	 * @return
	 * @throws Exception 
	 */
	public static ArrayList<HashMap<String, String>> executeQuery(
			Connection con, String query) throws Exception {
		log.trace("*************** executeQuery(Connection, query="+query+") **************");
		ArrayList<HashMap<String, String>> results = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			results = new ArrayList<HashMap<String, String>>();

			Date dtStart = new Date();
			log.info("Wykonanie zapytania: " + query);

			// --- ustawienie readUncommitted jeżeli jest możliwe
			DatabaseMetaData metaData = con.getMetaData();
			// Read-uncommitted lets the select see rows that other transactions have not yet
			// committed. When the driver lacks this level, the current level is kept.
			if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			stmt = con.createStatement();
			rset = stmt.executeQuery(query);

			ResultSetMetaData rsmd = rset.getMetaData();
			int numColumns = rsmd.getColumnCount();

			// --- pobieranie danych do ArrayList
			while (rset.next()) {
				HashMap<String, String> oneRow = new HashMap<String, String>();
				// JDBC columns are 1-based, hence 1..numColumns. Keys are lower-cased labels and
				// SQL NULL becomes "", so a caller cannot tell NULL from an empty string. When two
				// columns share a label, only the later value is kept.
				for (int i = 1; i < numColumns + 1; i++) {
					String columnName = rsmd.getColumnLabel(i);
					String value = rset.getString(i);
					if (value == null) {
						value = "";
					}
					oneRow.put(columnName.toLowerCase(), value);
				}
				results.add(oneRow);
			}
			log.info("Ilosc zwroconych wynikow: " + results.size());
			Date dtEnd = new Date();
			log.info("Przyblizony czas wykonania zapytania: "
					+ (dtEnd.getTime() - dtStart.getTime()));

		} catch (Exception e) {
			throw e;
		} finally {
			// The result set and statement are closed quietly whether or not the query threw. A
			// failure is rethrown to the caller, and no partial list is returned.
			DbUtils.closeQuietly(rset);
			DbUtils.closeQuietly(stmt);
		}// --- koniec try
		return results;
	}


	public static HashMap<String, String> executeOneResultQuery(
			Connection con, String query) throws Exception {
		log.trace("*************** executeOneResultQuery(Connection, query="+query+") ****************");
		HashMap<String, String> result = new HashMap<String, String>();
		Statement stmt = null;
		ResultSet rset = null;
		try {
			result = new HashMap<String, String>();
			
			Date dtStart = new Date();
			log.info("Wykonanie zapytania: " + query);

			// --- ustawienie readUncommitted jeżeli jest możliwe
			DatabaseMetaData metaData = con.getMetaData();
			if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			stmt = con.createStatement();
			rset = stmt.executeQuery(query);

			ResultSetMetaData rsmd = rset.getMetaData();
			int numColumns = rsmd.getColumnCount();

			// --- pobieranie danych do hash mapy
			while (rset.next()) {
				for (int i = 1; i < numColumns + 1; i++) {
					String columnName = rsmd.getColumnLabel(i);
					String value = rset.getString(i);
					if (value == null) {
						value = "";
					}
					// Unlike executeQuery, labels keep their case here.
					result.put(columnName, value);
				}
				// Once a row with at least one column fills the map, the loop stops, so only the
				// first row is read. With no rows the map is returned empty.
				if (result != null && !result.isEmpty()) {
					break;
				}
			}
			Date dtEnd = new Date();
			log.info("Przyblizony czas wykonania zapytania: "
					+ (dtEnd.getTime() - dtStart.getTime()));

		} catch (Exception e) {
			throw e;
		} finally {
			// Only the statement is closed; under JDBC this also closes its open result set.
			if (stmt != null) {
				stmt.close();
			}
		}// --- koniec try
		
		return result;

	}
	
	public static void executeNoResultQuery(
			Connection con, String query) throws Exception {
		log.trace("************************* executeNoResultQuery(Connection, query="+query+") ********************");
		Statement stmt = null;
		try {
			log.info("Wykonanie zapytania: " + query);

			// --- ustawienie readUncommitted jeżeli jest możliwe
			DatabaseMetaData metaData = con.getMetaData();
			if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			stmt = con.createStatement();
			// The update count is discarded. Nothing is committed here, so the outcome depends on
			// the connection's own auto-commit setting.
			stmt.executeUpdate(query);

		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}// --- koniec try

	}
}

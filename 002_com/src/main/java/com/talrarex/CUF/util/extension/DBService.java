/*
 * Reads every row of a named table over a plain JDBC statement and returns each row as a map from
 * column name to value.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

/**
 * Odczyt calych tabel wewnetrznej bazy danych.
 */
public class DBService {

	/**
	 * Wszystkie wiersze tabeli; klucze map to nazwy kolumn malymi literami.
	 */
	public List<Map<String, Object>> getDataFromTable(String table) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			stmt = con.createStatement();
			rs = stmt.executeQuery("select * from " + table);
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				// LinkedHashMap keeps the columns in result-set order. Column names are
				// lowercased, so when two names differ only in case, only the later value is kept.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnName(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		} finally {
			// Closes all three resources even when the query throws; an empty table gives an empty
			// list.
			DbUtils.closeQuietly(con, stmt, rs);
		}
		return rows;
	}
}

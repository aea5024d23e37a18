/*
 * Loads a list configuration by name and writes one back by id, each call on its own JDBC
 * connection closed in finally. update writes every column from the object, so a ListConf read
 * here, changed and passed to update keeps the fields it did not touch.
 */
package com.talrarex.CUF.database.dataFileSync;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.apache.commons.dbutils.DbUtils;

/**
 * Odczyt i zapis konfiguracji list danych (tabela pm_listconf).
 */
public class ListConfManager {

	/**
	 * @return konfiguracja o podanej nazwie lub null
	 */
	public static ListConf getListConfByName(String name) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement("select id, name, tablename, columns, columnstypes, criteria, lastmodification"
					+ " from pm_listconf where name = ?");
			pstm.setString(1, name);
			rs = pstm.executeQuery();
			// Only the first matching row is read if several rows share the name.
			if (!rs.next()) {
				return null;
			}
			ListConf lc = new ListConf();
			lc.setId(rs.getLong("id"));
			lc.setName(rs.getString("name"));
			lc.setTableName(rs.getString("tablename"));
			lc.setColumns(rs.getString("columns"));
			lc.setColumnsTypes(rs.getString("columnstypes"));
			lc.setCriteria(rs.getString("criteria"));
			// getLong returns 0 for SQL NULL, so wasNull is what tells the two apart and leaves
			// lastModification null instead of 0.
			long lastModification = rs.getLong("lastmodification");
			if (!rs.wasNull()) {
				lc.setLastModification(lastModification);
			}
			return lc;
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
	}

	public static void update(ListConf lc) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement("update pm_listconf set name = ?, tablename = ?, columns = ?, columnstypes = ?, criteria = ?,"
					+ " lastmodification = ? where id = ?");
			pstm.setString(1, lc.getName());
			pstm.setString(2, lc.getTableName());
			pstm.setString(3, lc.getColumns());
			pstm.setString(4, lc.getColumnsTypes());
			pstm.setString(5, lc.getCriteria());
			// The inverse of the read above: a null field is written as BIGINT NULL, not 0.
			if (lc.getLastModification() == null) {
				pstm.setNull(6, Types.BIGINT);
			} else {
				pstm.setLong(6, lc.getLastModification());
			}
			// The row is matched by id, so the object must carry one. A null id fails on unboxing
			// before the update runs.
			pstm.setLong(7, lc.getId());
			pstm.executeUpdate();
		} finally {
			DbUtils.closeQuietly(pstm);
			DbUtils.closeQuietly(con);
		}
	}
}

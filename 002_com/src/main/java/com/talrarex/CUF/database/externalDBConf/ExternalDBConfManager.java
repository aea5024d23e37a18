/*
 * Keeps external database settings with plain JDBC, each call on its own connection closed in
 * finally. Lookups go by name, or by all five fields in checkExistence. Inserts, updates and
 * deletes all go through the private execute helper, which binds its arguments in order. save does
 * not read back the generated id, so a saved object needs a later lookup before it can be updated
 * or deleted.
 */
package com.talrarex.CUF.database.externalDBConf;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Odczyt i zapis konfiguracji polaczen z zewnetrznymi bazami danych (tabela pm_externaldbconf).
 */
public class ExternalDBConfManager {

	/**
	 * @return id konfiguracji o wszystkich podanych parametrach lub -1, gdy takiej nie ma
	 */
	public static int checkExistence(String name, String url, String driver, String login, String password) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			// All five values must be equal. SQL "=" is never true against NULL, so a null
			// argument, or a null in the stored row, gives -1.
			pstm = con.prepareStatement("select id from pm_externaldbconf where name = ? and url = ? and driver = ? and login = ?"
					+ " and password = ?");
			pstm.setString(1, name);
			pstm.setString(2, url);
			pstm.setString(3, driver);
			pstm.setString(4, login);
			pstm.setString(5, password);
			rs = pstm.executeQuery();
			// With several matching rows, only the id of the first returned row is used.
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
	}

	public static List<ExternalDBConf> getExternalDBConfForName(String name) throws Exception {
		List<ExternalDBConf> list = new ArrayList<ExternalDBConf>();
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			// Rows come back sorted by id; an unknown name gives an empty list.
			pstm = con.prepareStatement("select id, name, url, driver, login, password from pm_externaldbconf where name = ? order by id");
			pstm.setString(1, name);
			rs = pstm.executeQuery();
			while (rs.next()) {
				ExternalDBConf conf = new ExternalDBConf();
				conf.setId(rs.getLong("id"));
				conf.setExternalDBConfName(rs.getString("name"));
				conf.setUrl(rs.getString("url"));
				conf.setDriver(rs.getString("driver"));
				conf.setLogin(rs.getString("login"));
				conf.setPassword(rs.getString("password"));
				list.add(conf);
			}
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
		return list;
	}

	public static void save(ExternalDBConf conf) throws Exception {
		// The id is left to the database and is not copied back into conf.
		execute("insert into pm_externaldbconf (name, url, driver, login, password) values (?, ?, ?, ?, ?)",
				conf.getExternalDBConfName(), conf.getUrl(), conf.getDriver(), conf.getLogin(), conf.getPassword());
	}

	public static void update(ExternalDBConf conf) throws Exception {
		execute("update pm_externaldbconf set name = ?, url = ?, driver = ?, login = ?, password = ? where id = ?",
				conf.getExternalDBConfName(), conf.getUrl(), conf.getDriver(), conf.getLogin(), conf.getPassword(), conf.getId());
	}

	public static void delete(ExternalDBConf conf) throws Exception {
		execute("delete from pm_externaldbconf where id = ?", conf.getId());
	}

	/**
	 * Unlike the other methods, this one needs an instance. It removes every row, across all
	 * names.
	 */
	public void deleteAll() throws Exception {
		execute("delete from pm_externaldbconf");
	}

	/**
	 * params are bound by position with setObject, and JDBC positions start at 1, hence i + 1; the
	 * number of params must match the "?" placeholders in sql.
	 */
	private static void execute(String sql, Object... params) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				pstm.setObject(i + 1, params[i]);
			}
			pstm.executeUpdate();
		} finally {
			DbUtils.closeQuietly(pstm);
			DbUtils.closeQuietly(con);
		}
	}
}

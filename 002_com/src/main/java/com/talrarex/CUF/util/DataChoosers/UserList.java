/*
 * Builds a user list for Data Choosers from usertable. It returns one page of rows and,
 * separately, a total count. Both methods build the same FROM and WHERE text with where(), which
 * fills a value list in placeholder order; prepare then binds that list. Errors are logged rather
 * than thrown, giving an empty or partial list, or a count of 0.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

/**
 * Lista uzytkownikow dla Data Chooserow, z warunkami. Wiersze maja klucze userid, firstname,
 * lastname i email. Warunki:
 * - kryterium GetDataChooserContentServlet_parameter_query: fragment loginu, imienia lub nazwiska
 *   (bez wzgledu na wielkosc liter; "*" dowolny ciag),
 * - klucz groups: tylko czlonkowie grup (nazwy rozdzielone ";"),
 * - klucz onlyActive: "true" - tylko aktywni uzytkownicy.
 * Sortowanie po kolumnie wiersza (domyslnie userid), ASC lub DESC.
 */
public class UserList {

	public static Logger log = Logger.getLogger(UserList.class);

	/**
	 * Serves both as the allowed sort columns and as the keys of every result row.
	 */
	private static final String[] COLUMNS = {"userid", "firstname", "lastname", "email"};

	public static List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		// orderProperty only picks a name from COLUMNS, ignoring case, so only known column names
		// reach the SQL; null or unknown values sort by userid.
		String orderBy = "userid";
		for (String column : COLUMNS) {
			if (column.equalsIgnoreCase(orderProperty)) {
				orderBy = column;
			}
		}
		// Only "desc", in any case, sorts descending; anything else, null included, sorts
		// ascending.
		String direction = "desc".equalsIgnoreCase(order) ? " desc" : " asc";
		List<Object> values = new ArrayList<Object>();
		// userid as a second sort key gives rows with equal sort values a fixed order between
		// pages. Negative numbers become 0: start -5 with limit 20 gives "limit 20 offset 0".
		String sql = "select userid, firstname, lastname, email" + where(criteria, customKeys, values) + " order by " + orderBy
				+ direction + ", userid limit " + Math.max(limit, 0) + " offset " + Math.max(start, 0);
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = prepare(con, sql, values);
			rs = pstm.executeQuery();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				for (String column : COLUMNS) {
					// SQL NULL becomes "", so every row has all four keys with non-null values.
					row.put(column, rs.getString(column) == null ? "" : rs.getString(column));
				}
				results.add(row);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
		return results;
	}

	public static int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
		List<Object> values = new ArrayList<Object>();
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = prepare(con, "select count(*)" + where(criteria, customKeys, values), values);
			rs = pstm.executeQuery();
			// With no row, the count is 0; an exception also gives 0 below, so the count and the
			// page can disagree after an error.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 0;
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
	}

	/**
	 * Appends conditions to "1 = 1" so each one can start with "and". values receives one entry
	 * per "?" in the same order, and prepare relies on that order.
	 */
	private static String where(Map<String, String> criteria, Map<String, String> customKeys, List<Object> values) {
		StringBuilder sql = new StringBuilder(" from usertable u where 1 = 1");
		String query = criteria == null ? null : criteria.get("GetDataChooserContentServlet_parameter_query");
		if (!Tools.isNullOrEmpty(query)) {
			sql.append(" and (lower(u.userid) like ? or lower(u.firstname) like ? or lower(u.lastname) like ?)");
			// Lowercases the text, turns "*" into "%" and wraps it in "%": "Jan*ski" gives
			// "%jan%ski%". The same pattern is bound three times, once for each column.
			String pattern = "%" + query.toLowerCase().replace("*", "%") + "%";
			values.add(pattern);
			values.add(pattern);
			values.add(pattern);
		}
		String groups = customKeys == null ? null : customKeys.get("groups");
		if (!Tools.isNullOrEmpty(groups)) {
			sql.append(" and exists (select 1 from groupuser gu join grouptable g on g.objectid = gu.groupid"
					+ " where gu.userid = u.objectid and g.groupid = any (?))");
			// The group names are split on ";" without trimming and bound as one varchar array for
			// any (?): "a;b" becomes {a, b}.
			values.add(groups.split(";"));
		}
		if (customKeys != null && "true".equalsIgnoreCase(customKeys.get("onlyActive"))) {
			sql.append(" and u.active = 1");
		}
		return sql.toString();
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> values) throws Exception {
		PreparedStatement pstm = con.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value instanceof String[]) {
				// String arrays become SQL arrays through the connection; every other value is
				// bound with setObject.
				pstm.setArray(i + 1, con.createArrayOf("varchar", (String[]) value));
			} else {
				pstm.setObject(i + 1, value);
			}
		}
		return pstm;
	}
}

/*
 * Reads and inserts named queries for the query data chooser with plain JDBC, one connection per
 * call closed in finally. save never checks names, so one name can hold several rows, and
 * getQueryDataChooserForName returns all of them by ascending id.
 */
package com.talrarex.CUF.database.queryDataChooser;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

/**
 * Odczyt i zapis zapytan tabeli pm_querydatachooser.
 */
public class QueryDataChooserManager {

	public static Logger log = Logger.getLogger(QueryDataChooserManager.class);

	/**
	 * Zapytania zapisane pod nazwa, w kolejnosci dodania; pusta lista, gdy nie ma zadnego.
	 */
	public static List<QueryDataChooser> getQueryDataChooserForName(String name) throws Exception {
		List<QueryDataChooser> list = new ArrayList<QueryDataChooser>();
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			// Ordering by id keeps the result order stable between calls.
			pstm = con.prepareStatement("select id, name, query, countquery, parameters, externaldb, externaldbconfname, fullclassname"
					+ " from pm_querydatachooser where name = ? order by id");
			pstm.setString(1, name);
			rs = pstm.executeQuery();
			while (rs.next()) {
				QueryDataChooser q = new QueryDataChooser();
				q.setId(rs.getLong("id"));
				q.setName(rs.getString("name"));
				q.setQuery(rs.getString("query"));
				q.setCountQuery(rs.getString("countquery"));
				q.setParameters(rs.getString("parameters"));
				q.setExternalDB(rs.getString("externaldb"));
				q.setExternalDBConfName(rs.getString("externaldbconfname"));
				q.setFullClassName(rs.getString("fullclassname"));
				list.add(q);
			}
		} finally {
			DbUtils.closeQuietly(con, pstm, rs);
		}
		return list;
	}

	public static void save(QueryDataChooser q) throws Exception {
		Connection con = null;
		PreparedStatement pstm = null;
		try {
			con = DBManagement.ConnectToDB();
			// The column list puts parameters before countquery, and the bindings below follow
			// that column order, not the order of the class's fields.
			pstm = con.prepareStatement("insert into pm_querydatachooser (name, query, parameters, countquery, externaldb,"
					+ " externaldbconfname, fullclassname) values (?, ?, ?, ?, ?, ?, ?)");
			pstm.setString(1, q.getName());
			pstm.setString(2, q.getQuery());
			pstm.setString(3, q.getParameters());
			pstm.setString(4, q.getCountQuery());
			pstm.setString(5, q.getExternalDB());
			pstm.setString(6, q.getExternalDBConfName());
			pstm.setString(7, q.getFullClassName());
			pstm.executeUpdate();
		} finally {
			DbUtils.closeQuietly(pstm);
			DbUtils.closeQuietly(con);
		}
	}
}

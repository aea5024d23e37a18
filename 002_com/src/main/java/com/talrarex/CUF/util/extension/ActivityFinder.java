/*
 * Builds one SQL query over open tasks from whichever search keys of the map are non-null, then
 * runs it and returns each matching task's id and process id. Each key adds one condition and one
 * bound value, so the placeholders in the SQL and the values in the list always stay in the same
 * order.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

/**
 * Wyszukiwanie otwartych zadan wedlug kryteriow: activityName, processName (nazwy definicji),
 * processDefId, activityDefId, resourceType ("user" - zadania przypisane uzytkownikowi, "group" -
 * przypisane czlonkom grupy) z resourceName, startDateFrom/startDateTo (data aktywacji zadania).
 * Klucz version jest pomijany: kazda definicja ma jedna wersje.
 */
public class ActivityFinder {

	/**
	 * @return mapy z kluczami activityid i processid, od najstarszego zadania
	 */
	public List<Map<String, Object>> find(Map<String, Object> params) throws Exception {
		// With an empty map only this base condition remains, so every task whose state begins
		// with "open" is returned.
		StringBuilder sql = new StringBuilder("select a.id, a.processid from activities a join processes p on p.id = a.processid"
				+ " join processdefinitions d on d.name = p.processdefinition where a.state like 'open%'");
		// The values are bound with setObject below in the order they were added, so each "?"
		// appended to the SQL must be followed by exactly one add here.
		List<Object> values = new ArrayList<Object>();
		if (params.get("activityName") != null) {
			sql.append(" and a.name = ?");
			values.add(params.get("activityName"));
		}
		if (params.get("processName") != null) {
			sql.append(" and d.processdefinitionname = ?");
			values.add(params.get("processName"));
		}
		if (params.get("processDefId") != null) {
			sql.append(" and d.processdefinitionid = ?");
			values.add(params.get("processDefId"));
		}
		if (params.get("activityDefId") != null) {
			sql.append(" and a.activitydefinitionid = ?");
			values.add(params.get("activityDefId"));
		}
		if (params.get("resourceName") != null) {
			// Any other resourceType, including none, matches tasks assigned directly to
			// resourceName; "group" instead follows each assigned user to the groups they belong
			// to and compares the group's id.
			if ("group".equalsIgnoreCase((String) params.get("resourceType"))) {
				sql.append(" and exists (select 1 from assignmentstable s join usertable u on u.userid = s.resourceid"
						+ " join groupuser gu on gu.userid = u.objectid join grouptable g on g.objectid = gu.groupid"
						+ " where s.activityid = a.id and g.groupid = ?)");
			} else {
				sql.append(" and exists (select 1 from assignmentstable s where s.activityid = a.id and s.resourceid = ?)");
			}
			values.add(params.get("resourceName"));
		}
		if (params.get("startDateFrom") != null) {
			sql.append(" and a.activated >= ?");
			// Dates are bound as milliseconds (a Date 1000 ms after the epoch binds 1000), so the
			// activated column is compared as a number; a value that is not a Date throws
			// ClassCastException.
			values.add(((Date) params.get("startDateFrom")).getTime());
		}
		if (params.get("startDateTo") != null) {
			sql.append(" and a.activated <= ?");
			values.add(((Date) params.get("startDateTo")).getTime());
		}
		// The id breaks ties between tasks activated at the same moment, so tasks with equal times
		// come back in a fixed order.
		sql.append(" order by a.activated, a.id");
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = DBManagement.ConnectToDB();
			pstm = con.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				pstm.setObject(i + 1, values.get(i));
			}
			rs = pstm.executeQuery();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("activityid", rs.getString(1));
				row.put("processid", rs.getString(2));
				result.add(row);
			}
		} finally {
			// Closes all three resources even when the query throws, without letting close errors
			// replace the original one.
			DbUtils.closeQuietly(con, pstm, rs);
		}
		return result;
	}
}

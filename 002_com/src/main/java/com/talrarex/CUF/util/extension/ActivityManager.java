/*
 * Changes task assignments through direct SQL on the assignment table, and reads accept-button
 * definitions from an activity's extended attributes in the workflow engine. The lookup of an
 * activity definition by name is delegated to CUFTools.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Operacje na zadaniach: przypisanie, przyciski akceptacji, definicje.
 */
public class ActivityManager {

	private Logger log = Logger.getLogger(ActivityManager.class);

	/**
	 * Przypisuje zadanie wylacznie podanemu uzytkownikowi (id zadania wystarcza, proces moze byc null).
	 */
	public void changeUser(String processId, String activityId, String userName) throws Exception {
		Connection con = null;
		PreparedStatement delete = null;
		PreparedStatement insert = null;
		try {
			con = DBManagement.ConnectToDB();
			// The delete and the insert are committed together, and only after both have
			// succeeded.
			con.setAutoCommit(false);
			// Removing every earlier assignment first leaves the given user as the task's only
			// assignee.
			delete = con.prepareStatement("delete from assignmentstable where activityid = ?");
			delete.setString(1, activityId);
			delete.executeUpdate();
			// The new row is built from the task and its process, so an activityId with no task
			// inserts nothing, while the delete above still removes its assignments.
			insert = con.prepareStatement("insert into assignmentstable (activity, activityid, activityprocessid, activityprocessdefname,"
					+ " resourceid) select a.id, a.id, a.processid, p.processdefinition, ? from activities a join processes p on p.id = a.processid"
					+ " where a.id = ?");
			insert.setString(1, userName);
			insert.setString(2, activityId);
			insert.executeUpdate();
			con.commit();
			log.debug("Zadanie " + activityId + " przypisane do " + userName);
		} finally {
			DbUtils.closeQuietly(delete);
			DbUtils.closeQuietly(insert);
			DbUtils.closeQuietly(con);
		}
	}

	/**
	 * Przyciski akceptacji zadania z atrybutow ACTION_ACCEPT_BUTTON jego definicji (linie
	 * "klucz=wartosc"); mapa przycisku ma klucze buttonName i actionName.
	 */
	public List<Map<String, Object>> getButtonsFromActivity(String processId, String activityId) {
		List<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>();
		try {
			String[][] attributes = Shark.getInstance().getAdminInterface().getAdminMisc()
					.getActivitiesExtendedAttributeNameValuePairs(null, processId, activityId);
			for (String[] attribute : attributes) {
				// Other attributes are skipped. Each matching attribute gives one button, which is
				// an empty map when none of its lines names a known key.
				if (!"ACTION_ACCEPT_BUTTON".equalsIgnoreCase(attribute[0])) {
					continue;
				}
				Map<String, Object> button = new HashMap<String, Object>();
				for (String line : attribute[1].split("\n")) {
					int eq = line.indexOf('=');
					// eq > 0 skips lines with no '=' and lines that start with it. For example,
					// "buttonName = Accept" yields buttonName "Accept" after trimming, and a later
					// line with the same key overwrites the earlier value.
					if (eq > 0) {
						String key = line.substring(0, eq).trim();
						if (key.equalsIgnoreCase("actionName")) {
							button.put("actionName", line.substring(eq + 1).trim());
						} else if (key.equalsIgnoreCase("buttonName")) {
							button.put("buttonName", line.substring(eq + 1).trim());
						}
					}
				}
				buttons.add(button);
			}
		} catch (Exception e) {
			// Any failure is only logged, so the caller gets whatever buttons were parsed before
			// it, possibly none.
			log.error(e.getMessage(), e);
		}
		return buttons;
	}

	/**
	 * @return id definicji zadania o podanej nazwie w definicji procesu lub null
	 */
	public String getActivityDefIdByName(String processDefId, String activityDefName) {
		return CUFTools.getActDefIdForActivityName(processDefId, activityDefName);
	}
}

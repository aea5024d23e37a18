/*
 * Builds a document from an XML template and attaches it to a workflow activity. The template is
 * filled with ledger rows read over ODBC for a given voucher number, company and division. The
 * document class and template are looked up by name first, and if either is missing the method
 * logs a warning and returns without creating anything. Connection data come from DBInterface for
 * the company, division and library. Each selected column's values from all matching rows are
 * joined with semicolons into one string. Those strings are passed to
 * Tools.AddDocumentFromXMLTemplate as a nested map, within the caller's transaction.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010GenerateMetryczka {

	public static Logger log = Logger.getLogger(P0010GenerateMetryczka.class);

	private static I18N oMessage = new I18N();

	public static void execute(AppParameter i_trans, AppParameter i_processId, AppParameter i_activityId, AppParameter i_company,
			AppParameter i_division, AppParameter i_library, AppParameter i_numer_dowodu, AppParameter i_TemplateName,
			AppParameter i_DocClassName) throws Exception {
		log.debug("***************************P0010GenerateMetryczka: START********************************");
		try {
			boolean bTest = false;

			// The caller's transaction, passed on unchanged to the template call at the end so the
			// new document is added within it.
			SharkTransaction t = (SharkTransaction) i_trans.the_value;

			String processId = (String) i_processId.the_value;
			String activityId = (String) i_activityId.the_value;
			DBManagement dbm = new DBManagement();

			String sDocClassName = (String) i_DocClassName.the_value;
			String sTemplateName = (String) i_TemplateName.the_value;

			DocClassTable pDocClass = dbm.getDocClassByName(sDocClassName);
			DocumentTemplateTable pDocTemplate = dbm.getDocumentTemplateByName(sTemplateName);

			// Both lookups run before either check; a missing class or template ends the call
			// quietly instead of throwing.
			if (pDocClass == null) {
				log.warn("UWAGA: Klasa dokumentów nie istnieje:" + sDocClassName);
				return;
			}

			if (pDocTemplate == null) {
				log.warn("UWAGA: Szablon dokumentów nie istnieje:" + sTemplateName);
				return;
			}

			Map<String, Map<String, Object>> additionalMap = new HashMap<String, Map<String, Object>>();
			Map<String, Object> movexVariableMap = new HashMap<String, Object>();

			String Cono = (String) i_company.the_value;
			String Divi = (String) i_division.the_value;
			String bibl = (String) i_library.the_value;

			DBInterface dbi = new DBInterface();
			HashMap<String, String> hmConnectionParams = dbi.getMovexConnectionData(Cono, Divi, bibl);

			String sDNSName = hmConnectionParams.get("dnsname");
			String sDBUserName = hmConnectionParams.get("dbusername");
			String sDBPassword = hmConnectionParams.get("dbpassword");
			// The URL is the jdbc:odbc: prefix plus the data source name, so that name must be
			// configured as an ODBC data source on the host.
			String DATABASE_URL = "jdbc:odbc:" + sDNSName;
			String sNrMovex = (String) i_numer_dowodu.the_value;

			// Voucher number, company and division are bound as parameters; the library cannot be,
			// since it is part of the table name, so it is substituted as text below. Only rows
			// with egyea4 above 2005 are selected.
			String sQuery = "select EGAIT1, EGAIT2, EGAIT3, EGAIT4, EGAIT5, EGAIT6, EGAIT7, EGVTXT,EGVTCD, EGACAM, EGDBCR "
					+ "FROM %library%.FGLEDG where EGVONO=? and EGCONO=? AND EGDIVI=? AND egyea4>2005";

			log.debug("Zamieniam zapytanie: " + sQuery);

			sQuery = sQuery.replace("%library%", bibl);

			log.debug("Querry: " + sQuery);

			Connection con = null;
			// DB2 connection on AS400 through ODBC
			String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
			// The JDBC-ODBC bridge class must be on the runtime class path; if it is not,
			// ClassNotFoundException is thrown here, outside the inner try, and reaches the outer
			// catch.
			Class.forName(DRIVER_NAME);
			try {
				log.debug("Próba połączenia do bazy DB2 na AS400.");
				con = DriverManager.getConnection(DATABASE_URL, sDBUserName, sDBPassword);

				log.debug("Nawiązano połączenie do bazy DB2 na AS400");

				// If the connection reports itself closed, no query runs and the template is still
				// filled, from an empty column map.
				if (!con.isClosed()) {

					PreparedStatement st = null;

					st = con.prepareStatement(sQuery);
					st.setString(1, sNrMovex);
					st.setString(2, Cono);
					st.setString(3, Divi);

					ResultSet rs = null;

					log.debug("Querry: " + sQuery);
					rs = st.executeQuery();
					log.debug("Querry completed");

					// Each column starts empty, so the first row adds no leading separator; with
					// no matching rows every column is put into the map as an empty string.
					String EGAIT1 = "";
					String EGAIT2 = "";
					String EGAIT3 = "";
					String EGAIT4 = "";
					String EGAIT5 = "";
					String EGAIT6 = "";
					String EGAIT7 = "";
					String EGVTXT = "";
					String EGVTCD = "";
					String EGACAM = "";
					String EGDBCR = "";

					while (rs.next()) {

						// A separator is added only when the accumulated text is non-empty, so
						// rows A, B and C give A;B;C. A SQL NULL value is appended as the text
						// null.
						if (StringUtils.isNotEmpty(EGAIT1)) {
							EGAIT1 = EGAIT1 + ";";
						}
						EGAIT1 = EGAIT1 + rs.getString("EGAIT1");

						if (StringUtils.isNotEmpty(EGAIT2)) {
							EGAIT2 = EGAIT2 + ";";
						}
						EGAIT2 = EGAIT2 + rs.getString("EGAIT2");

						if (StringUtils.isNotEmpty(EGAIT3)) {
							EGAIT3 = EGAIT3 + ";";
						}
						EGAIT3 = EGAIT3 + rs.getString("EGAIT3");

						if (StringUtils.isNotEmpty(EGAIT4)) {
							EGAIT4 = EGAIT4 + ";";
						}
						EGAIT4 = EGAIT4 + rs.getString("EGAIT4");

						if (StringUtils.isNotEmpty(EGAIT5)) {
							EGAIT5 = EGAIT5 + ";";
						}
						EGAIT5 = EGAIT5 + rs.getString("EGAIT5");

						if (StringUtils.isNotEmpty(EGAIT6)) {
							EGAIT6 = EGAIT6 + ";";
						}
						EGAIT6 = EGAIT6 + rs.getString("EGAIT6");

						if (StringUtils.isNotEmpty(EGAIT7)) {
							EGAIT7 = EGAIT7 + ";";
						}
						EGAIT7 = EGAIT7 + rs.getString("EGAIT7");

						if (StringUtils.isNotEmpty(EGVTXT)) {
							EGVTXT = EGVTXT + ";";
						}
						EGVTXT = EGVTXT + rs.getString("EGVTXT");

						if (StringUtils.isNotEmpty(EGVTCD)) {
							EGVTCD = EGVTCD + ";";
						}
						EGVTCD = EGVTCD + rs.getString("EGVTCD");

						if (StringUtils.isNotEmpty(EGACAM)) {
							EGACAM = EGACAM + ";";
						}
						EGACAM = EGACAM + rs.getString("EGACAM");

						if (StringUtils.isNotEmpty(EGDBCR)) {
							EGDBCR = EGDBCR + ";";
						}
						EGDBCR = EGDBCR + rs.getString("EGDBCR");

					}

					log.debug("EGAIT1:" + EGAIT1);
					log.debug("EGAIT2:" + EGAIT2);
					log.debug("EGAIT3:" + EGAIT3);
					log.debug("EGAIT4:" + EGAIT4);
					log.debug("EGAIT5:" + EGAIT5);
					log.debug("EGAIT6:" + EGAIT6);
					log.debug("EGAIT7:" + EGAIT7);
					log.debug("EGVTXT:" + EGVTXT);
					log.debug("EGVTCD:" + EGVTCD);
					log.debug("EGACAM:" + EGACAM);
					log.debug("EGDBCR:" + EGDBCR);

					movexVariableMap.put("EGAIT1", EGAIT1);
					movexVariableMap.put("EGAIT2", EGAIT2);
					movexVariableMap.put("EGAIT3", EGAIT3);
					movexVariableMap.put("EGAIT4", EGAIT4);
					movexVariableMap.put("EGAIT5", EGAIT5);
					movexVariableMap.put("EGAIT6", EGAIT6);
					movexVariableMap.put("EGAIT7", EGAIT7);
					movexVariableMap.put("EGVTXT", EGVTXT);
					movexVariableMap.put("EGVTCD", EGVTCD);
					movexVariableMap.put("EGACAM", EGACAM);
					movexVariableMap.put("EGDBCR", EGDBCR);

					log.debug("End Querry");

					// The result set and statement are closed here; the connection is closed in
					// finally.
					if (rs != null) {
						rs.close();
					}

					if (st != null) {
						st.close();
					}

				}
			} catch (Exception e) {
				// The failure is rethrown with a procedure prefix; the outer catch wraps it again,
				// so no document is added.
				log.error("Exception: " + e.getMessage(), e);
				if (!bTest) {
					throw new Exception("Exception in P0010GenerateMetryczka procedure: " + e.getMessage(), e);
				}
			} finally {
				try {
					// Close errors are only logged, so they do not hide the exception from the
					// query.
					if (con != null) {
						con.close();
					}
				} catch (SQLException e) {
					log.error("P0010GenerateMetryczka - Problems while executing procedure:" + e.getMessage(), e);
				}
			}

			log.debug("Get data form Movex ended");

			if (bTest) {
				movexVariableMap.put("EGAIT1", "244032  ;264010  ;249100  ;249100  ;249300  ");
				movexVariableMap.put("EGAIT2", "        ;        ;        ;        ;062     ");
				movexVariableMap.put("EGAIT3", "        ;        ;        ;        ;IREPM   ");
				movexVariableMap.put("EGAIT4", "        ;        ;        ;        ;        ");
				movexVariableMap.put("EGAIT5", "        ;        ;        ;        ;        ");
				movexVariableMap.put("EGAIT6", "        ;        ;        ;        ;1014023 ");
				movexVariableMap.put("EGAIT7", "AP10200 ;AP10211 ;AP10215 ;AP10215 ;PP10225 ");
				movexVariableMap.put("EGVTXT",
						"100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO      ;100378     FV74/2014     2014 ECKO");
				movexVariableMap.put("EGVTCD", "10;10;10;10;10");
				movexVariableMap.put("EGACAM", "-31980.00;5980.00;26000.00;-26000.00;26000.00");
				movexVariableMap.put("EGDBCR", "C;D;D;D;D");

			}

			// All column strings go under one key, so the template refers to them by column name
			// inside that group.
			additionalMap.put("movex", movexVariableMap);

			// Class and template ids are passed as strings; the caller's transaction t is passed
			// on with them.
			Tools.AddDocumentFromXMLTemplate(t, processId, activityId, pDocClass.getId().toString(), pDocTemplate.getId().toString(), "",
					additionalMap, "admin");

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// Any failure, including one already wrapped by the inner catch, leaves this method as
			// a checked Exception carrying the original as its cause.
			throw new Exception("Exception in P0010GenerateMetryczka procedure: " + ex.getMessage(), ex);
		}
	}

}

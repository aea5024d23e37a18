/*
 * Looks up a purchase order in an external database over JDBC-ODBC and returns its rows as JSON
 * for an ExtJS store. GET is forwarded to POST, which reads the order number and plant ("zaklad")
 * parameters. getZamowienieFormMovex fetches connection data for that plant, fills the
 * placeholders of a query template from the Shark properties, binds the order number to each order
 * placeholder, and maps each result row to a record with a fixed set of column names. Values pass
 * through getDataFromRs and formatMovexData, which blank nulls, trim, and normalize amounts and
 * dates. Database failures are only logged, so the client gets fewer or no records rather than an
 * error status.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0010.DBInterface;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Servlet implementation class P0010GetZamowienieFromMovex
 */
public class P0010GetZamowienieFromMovex extends HttpServlet {
	public static Logger log = Logger.getLogger(P0010GetZamowienieFromMovex.class);
	private static final long serialVersionUID = 7053852647206853231L;

	/**
	 * @see Servlet#destroy()
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.debug("doGet invoke");
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String sJsonData = null;
		PrintWriter printWriter = null;
		Map hmMap = request.getParameterMap();
		// Pobieramy z parametrów numer zamówienia z Movex
		String sNumerZamowieniaMovex = request.getParameter("numerZamowieniaMovex");
		String sZaklad = request.getParameter("zaklad");
		// When the lookup fails, the list holds only the rows read before the failure, often none,
		// and the response is then a store with few or no records.
		List<Map<String, String>> jsonRecords = getZamowienieFormMovex(sNumerZamowieniaMovex, sZaklad);
		JsonStore jsonStore = new JsonStore();
		jsonStore.setRecords(jsonRecords);
		GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
		sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		printWriter = response.getWriter();
		printWriter.print(sJsonData);
		log.debug("doPost invoke");
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init() throws ServletException {
	}

	private List<Map<String, String>> getZamowienieFormMovex(String sNrZamowienia, String sZaklad) {
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>(); 
		DBInterface dbi = new DBInterface();
		// Connection settings are looked up per plant, and every key read below is taken from this
		// map.
		HashMap<String, String> hmConnectionParams = dbi.getMovexConnectionData(sZaklad);
		String sDNSName = hmConnectionParams.get("dnsname");
		String sDBUserName = hmConnectionParams.get("dbusername");
		String sDBPassword = hmConnectionParams.get("dbpassword");

		String DATABASE_URL;
		DATABASE_URL = "jdbc:odbc:" + sDNSName;

		String Cono = hmConnectionParams.get("company");
		String Divi = hmConnectionParams.get("division");

		String bibl = hmConnectionParams.get("library");

		// The template may contain $library$, $divison$, $company$ and $numerZamowienia$
		// placeholders. The first three are pasted in as text; only the order number becomes a
		// bind parameter.
		String sQuery = Shark.getInstance().getProperties().getProperty("P0010.ZamowienieQuery");

		log.debug("Zamieniam zapytanie: " + sQuery);

		// podstawiamy pod parametry zmienne
		sQuery = sQuery.replaceAll("\\$library\\$", Matcher.quoteReplacement(bibl));
		sQuery = sQuery.replaceAll("\\$divison\\$", Divi);
		sQuery = sQuery.replaceAll("\\$company\\$", Cono);
		// The pattern matches the placeholder with or without surrounding single quotes, so a
		// quoted '$numerZamowienia$' becomes a bare ? and not the literal '?'. Occurrences are
		// counted before replaceAll, which resets the matcher itself. Example: a template with two
		// occurrences gives iNrZamowieniaParams = 2, and both ? are bound to the same order
		// number.
		Matcher mNrZamowienia = Pattern.compile("'\\$numerZamowienia\\$'|\\$numerZamowienia\\$").matcher(sQuery);
		int iNrZamowieniaParams = 0;
		while (mNrZamowienia.find()) {
			iNrZamowieniaParams++;
		}
		sQuery = mNrZamowienia.replaceAll("?");

		log.debug("Querry: " + sQuery);
		Connection con = null;
		String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

		try {
			// The ODBC bridge driver is loaded by name so DriverManager can open the jdbc:odbc URL
			// built from the data source name.
			Class.forName(DRIVER_NAME);
			log.debug("Próba połączenia do bazy DB2 na AS400.");
			con = DriverManager.getConnection(DATABASE_URL, sDBUserName, sDBPassword);
			log.debug("Nawiązano połączenie do bazy DB2 na AS400");
			if (!con.isClosed()) {
				PreparedStatement st = null;
				st = con.prepareStatement(sQuery);
				for (int iParam = 1; iParam <= iNrZamowieniaParams; iParam++) {
					st.setString(iParam, sNrZamowienia);
				}
				int iRowNo = 0;
				ResultSet rs = null;
				log.debug("Querry: " + sQuery);
				rs = st.executeQuery();
				log.debug("Querry completed");
				// Each row becomes one map keyed by the labels below, so the query must alias its
				// columns with exactly these names. A missing label makes getString throw, which
				// ends the loop in the catch and keeps the rows already added.
				while (rs.next()) {
					Map<String, String> jsonRecord = new HashMap<String, String>();
					getDataFromRs(rs, "kodDostawcy", jsonRecord);
					getDataFromRs(rs, "nazwaDostawcy", jsonRecord);
					getDataFromRs(rs, "krajDostawcy", jsonRecord);
					getDataFromRs(rs, "numerNIP", jsonRecord);
					getDataFromRs(rs, "poleAdresowe1", jsonRecord);
					getDataFromRs(rs, "poleAdresowe2", jsonRecord);
					getDataFromRs(rs, "poleAdresowe3", jsonRecord);
					getDataFromRs(rs, "poleAdresowe4", jsonRecord);
					getDataFromRs(rs, "numerZamowieniaMovex", jsonRecord);
					getDataFromRs(rs, "dataZamowienia", jsonRecord);
					getDataFromRs(rs, "wartoscZamowienia", jsonRecord);
					getDataFromRs(rs, "waluta", jsonRecord);
					getDataFromRs(rs, "dataDostawy", jsonRecord);
					getDataFromRs(rs, "warunkiDostawy", jsonRecord);
					getDataFromRs(rs, "nazwaPrzedmiotu", jsonRecord);
					getDataFromRs(rs, "cenaJednostkowa", jsonRecord);
					getDataFromRs(rs, "jednostkaMiary", jsonRecord);
					getDataFromRs(rs, "iloscSztuk", jsonRecord);
					getDataFromRs(rs, "wartoscPozycji", jsonRecord);
					getDataFromRs(rs, "terminPlatnosci", jsonRecord);
					getDataFromRs(rs, "numerLinii", jsonRecord);

					jsonRecords.add(jsonRecord);
					iRowNo = iRowNo + 1;
				}
				log.debug("End Querry");
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
		} catch (Exception e) {
			// The exception is only logged; the caller still receives jsonRecords as filled so
			// far.
			log.error("Exception: " + e.getMessage(),e);
		} finally {
			try {
				// Runs after both success and failure, so the connection is closed even when the
				// query or the row mapping threw.
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				log.debug("getZamowienieFormMovex - Problems while executing procedure:"
						+ e.getMessage(),e);
			}
		}
		return jsonRecords;
	}

	/**
	 * Reads one column by label and stores it under the same name in mData, after the null, trim
	 * and format steps below.
	 */
	private void getDataFromRs(ResultSet rs, String sColumnName,
			Map<String, String> mData) throws SQLException {
		String sValue = null;
		sValue = rs.getString(sColumnName);
		log.debug("getDataFromRs sColumnName:" + sColumnName
				+ "|  sValue:" + sValue);
		// A NULL column value is taken as blank, as an empty one.
		if (sValue == null) {
			mData.put(sColumnName, "");
			return;
		}
		sValue = sValue.trim();

		// sposob formatowania o ile jest taka potrzeba
		sValue = formatMovexData(sValue, sColumnName);
		log.debug("getDataFromRs sColumnName:" + sColumnName
				+ "|  sValue:" + sValue);
		mData.put(sColumnName, sValue);
	}

	private String formatMovexData(String sValue, String sColumnName) {
		String sRetValue = sValue;
		if (sColumnName.compareTo("wartoscZamowienia") == 0
				|| sColumnName.compareTo("iloscSztuk") == 0
				|| sColumnName.compareTo("cenaJednostkowa") == 0
				|| sColumnName.compareTo("wartoscPozycji") == 0) {
			// Amounts and quantities are parsed as Double and rounded to two decimals.
			// String.format uses the default locale, which may print a comma decimal separator, so
			// commas are turned into dots. Example: "1234.5" becomes "1234.50". A non-numeric
			// value throws NumberFormatException, which reaches the catch in
			// getZamowienieFormMovex.
			sRetValue = String.format("%.2f", new Double(sValue));
			sRetValue = sRetValue.replace(",", ".");
		} else if ((sColumnName.compareTo("dataDostawy") == 0
				|| sColumnName.compareTo("dataZamowienia") == 0) && sValue.length() >= 8) {
			// Expects at least 8 digits in yyyyMMdd form. Example: "20230415" becomes
			// "2023-04-15"; a shorter value (an unset date, blank or "0") is kept as it is.
			StringBuilder sbRetValue = new StringBuilder(sValue.substring(0, 4)); // rok
			sbRetValue = sbRetValue.append("-");
			sbRetValue = sbRetValue.append(sValue.substring(4, 6)); // miesiąc
			sbRetValue = sbRetValue.append("-");
			sbRetValue = sbRetValue.append(sValue.substring(6, 8)); // dzień
			sRetValue = sbRetValue.toString();
		}
		return sRetValue;
	}
}

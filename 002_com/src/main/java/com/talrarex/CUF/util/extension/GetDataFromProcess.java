/*
 * Builds a "select distinct" query from up to four column names, optional extra columns and LIKE
 * filters, runs it through DirectQuery with an offset and limit, and turns each row into a
 * DataInfo holding the column values and an HTML link that passes them to CUF_ChooseSearchResult.
 * Columns appear in the same order in the select string and in hmQueryIds, and row values are read
 * back by that index. A row equal to the row before it in the chosen columns is skipped. Any
 * exception is logged, and the list built so far is returned.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.DirectQuery;
import com.talrarex.util.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Klasa sluzaca do zwracania danych procesu.
 * 
 */
public class GetDataFromProcess {

	public static Logger				log			= Logger.getLogger(GetDataFromProcess.class);

	/**
	 * Metoda sluzaca do zwrotu danych wzgledem zawartych wartosci parametrow.
	 * 
	 * @param iOffset
	 *            (Integer)
	 * @param iLimit
	 *            (Integer)
	 * @param sParam1
	 *            (String)
	 * @param sParam2
	 *            (String)
	 * @param sParam3
	 *            (String)
	 * @param sParam4
	 *            (String)
	 * @param sValue1
	 *            (String)
	 * @param sValue2
	 *            (String)
	 * @param sValue3
	 *            (String)
	 * @param sValue4
	 *            (String)
	 * @param sTableName
	 *            (String)
	 * @param sCondition
	 *            (String)
	 * @param sOther
	 *            (String)
	 * @return ArrayList<DataInfo>
	 */
	public static ArrayList<DataInfo> getAllData(int iOffset, int iLimit, String sParam1, String sParam2, String sParam3, String sParam4, String sValue1,
			String sValue2, String sValue3, String sValue4, String sTableName, String sCondition, String sOther) {

		log.trace("**************** getAllDgetAllData(iOffset=" + String.valueOf(iOffset) + ", iLimit=" + String.valueOf(iLimit) + ", sParam1=" + sParam1
				+ ", sParam2=" + sParam2 + ", sParam3=" + sParam3 + ", sParam4=" + sParam4 + ", sValue1=" + sValue1 + ", sValue2=" + sValue2 + ", sValue3="
				+ sValue3 + ", sValue4=" + sValue4 + ", sTableName=" + sTableName + ", sCondition=" + sCondition + ", sOther=" + sOther + ") *********");
		// Insertion order matters because it follows the select list. A name given twice becomes
		// one key but still appears twice in the select string.
		LinkedHashMap<String, Type> hmQueryIds = new LinkedHashMap<String, Type>();
		DirectQuery directQuery = new DirectQuery();
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		List<Object[]> list = null;
		ArrayList<DataInfo> alOrderList = new ArrayList<DataInfo>();
		String sQuery = "select distinct ";
		// selectCounter counts the sParam columns that are set, and others counts the sOther
		// entries. Together they give how many leading columns of each row are copied into
		// DataInfo.
		int selectCounter = 0;
		int conditionCounter = 0;
		int others = 0;
		try {
			/*
			 * Tworzenie warunku wyswietlajacego pola wyboru
			 */
			if (!Tools.isNullOrEmpty(sParam1)) {
				sQuery += sParam1;
				hmQueryIds.put(sParam1, StandardBasicTypes.STRING);
				selectCounter++;
			}
			if (!Tools.isNullOrEmpty(sParam2)) {
				if (selectCounter != 0)
					sQuery += ", ";
				sQuery += sParam2;
				hmQueryIds.put(sParam2, StandardBasicTypes.STRING);
				selectCounter++;
			}
			if (!Tools.isNullOrEmpty(sParam3)) {
				if (selectCounter != 0)
					sQuery += ", ";
				sQuery += sParam3;
				hmQueryIds.put(sParam3, StandardBasicTypes.STRING);
				selectCounter++;
			}
			if (!Tools.isNullOrEmpty(sParam4)) {
				if (selectCounter != 0)
					sQuery += ", ";
				sQuery += sParam4;
				hmQueryIds.put(sParam4, StandardBasicTypes.STRING);
				selectCounter++;
			}
			if (!Tools.isNullOrEmpty(sOther)) {
				// sOther is a ';'-separated list of extra columns. Each is appended with a leading
				// comma and typed as a string, but it takes no part in the duplicate-row check.
				String[] tab = sOther.split(";");
				others = tab.length;
				for (int i = 0; i < tab.length; i++) {
					sQuery += ", " + tab[i];
					hmQueryIds.put(tab[i], StandardBasicTypes.STRING);
				}
			}

			/*
			 * Laczenie z bazą i warunek wyszukiwania
			 */
			sQuery += "  from " + sTableName + " where ";
			// Each value becomes a LIKE on its own parameter column, with single quotes doubled.
			// For example, sParam1 "name", sValue1 "O'Neil%" and table "t" give "select distinct
			// name  from t where name like 'O''Neil%' ". Later conditions are joined with "and".
			if (!Tools.isNullOrEmpty(sValue1)) {
				sQuery += sParam1 + " like '" + sValue1.replace("'", "''") + "' ";
				conditionCounter++;
			}
			if (!Tools.isNullOrEmpty(sValue2)) {
				if (conditionCounter != 0) {
					sQuery += "and ";
				}
				sQuery += sParam2 + " like '" + sValue2.replace("'", "''") + "' ";
				conditionCounter++;
			}
			if (!Tools.isNullOrEmpty(sValue3)) {
				if (conditionCounter != 0) {
					sQuery += "and ";
				}
				sQuery += sParam3 + " like '" + sValue3.replace("'", "''") + "' ";
				conditionCounter++;
			}
			if (!Tools.isNullOrEmpty(sValue4)) {
				if (conditionCounter != 0) {
					sQuery += "and ";
				}
				sQuery += sParam4 + " like '" + sValue4.replace("'", "''") + "' ";
				conditionCounter++;
			}
			if (!Tools.isNullOrEmpty(sCondition)) {
				sCondition = CUFTools.convertCondition(sCondition);
				if (conditionCounter != 0) {
					sQuery += "and " + sCondition;
				} else {
					sQuery += sCondition;
				}

			}
			// With no value and no sCondition the query ends in " where ", which is cut off so the
			// select runs without a filter.
			if (sQuery.endsWith(" where ")) {
				sQuery = sQuery.substring(0, sQuery.length() - " where ".length());
			}

			log.info("Query: " + sQuery);

			LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds2 = new LinkedHashMap<String, AbstractStandardBasicType>();

			// Every entry was put as STRING, and it is cast to the map type that
			// createHibrenateQuery takes. hmWhereCondition is passed empty.
			for (String key : hmQueryIds.keySet()) {
				hmQueryIds2.put(key, (AbstractStandardBasicType) hmQueryIds.get(key));
			}
			list = directQuery.createHibrenateQuery(sQuery, iOffset, iLimit, hmQueryIds2, hmWhereCondition);
			/*
			 * Sciaganie danych
			 */
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Object[] row = list.get(i);
					int checker = 0;
					// A row is skipped when each of its first selectCounter columns equals the
					// previous row's, ignoring case. For example, previous ("A","x") and current
					// ("a","x") give checker 2, which equals selectCounter, so no DataInfo is
					// made. Only adjacent rows are compared. With no sParam set, both counters are
					// 0, so no row is added.
					if (i > 0) {
						Object[] tab = list.get(i - 1);
						for (int z = 0; z < selectCounter; z++) {
							if (String.valueOf(tab[z]).compareToIgnoreCase(String.valueOf(row[z])) == 0) {
								checker += 1;
							}
						}
					}
					if (checker != selectCounter) {
						DataInfo di = new DataInfo();
						ArrayList<String> sDataParam = new ArrayList<String>();
						String addLink = "<a href=\"javascript://nop/\" onclick='CUF_ChooseSearchResult(\"";
						for (int j = 0; j < selectCounter+others; j++) {
							// Each add at index j pushes the earlier entry right, so get(j) reads
							// the value just inserted. The link therefore receives the value with
							// null turned into "", spaces removed and UTF-8 URL-encoding applied,
							// followed by ';'.
							di.setM_param(row[j] == null ? "" : row[j].toString(), j);
							sDataParam.add(j, row[j] == null ? "" : row[j].toString());
							sDataParam.add(j, CUFTools.removeSpaces(sDataParam.get(j)));
							sDataParam.add(j, URLEncoder.encode(sDataParam.get(j), "UTF-8"));
							addLink += sDataParam.get(j)+";";
						}
						di.setM_addLink(addLink +"\")'>Wybierz</a>");
						alOrderList.add(di);
					}
				}
			}
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
		}
		return alOrderList;
	}
}

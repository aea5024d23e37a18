package com.valdador.client.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTableUtils {

	Logger log = LoggerFactory.getLogger(DynamicTableUtils.class);

	/**
	 * function: convertFromMapToListOfMaps description: convert context mapp with
	 * dynamic table data to list of maps: List(Map(colID, value))
	 * 
	 * @param contextMap
	 *            - context map
	 * @param colIDs
	 *            - table headers
	 * @return
	 */

	public List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String[] colIDs) {
		log.trace("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try {
			// Columns are padded first, so the index arithmetic below never reads a value that
			// belongs to the next column.
			contextMap = check(contextMap, colIDs);
			List<String> help = new ArrayList<String>();

			int counter = 0;
			for (int i = 0; i < colIDs.length; i++) {
				// The -1 limit keeps trailing empty cells, so "a;;" gives three values, not one.
				// That keeps every column the same length after check().
				String[] tab = contextMap.get(colIDs[i]).toString().split(";", -1);
				for (int j = 0; j < tab.length; j++) {
					help.add(tab[j]);

				}
			}
			// Cells are stored column by column: help holds all values of column 0, then column 1,
			// and so on. With 2 columns "a;b" and "c;d", help is [a,b,c,d] and counter is 2, so
			// row 1 reads help[2*0+1]=b and help[2*1+1]=d.
			counter = help.size() / colIDs.length;

			for (int i = 0; i < counter; i++) {
				Map<String, String> row = new HashMap<String, String>();
				for (int j = 0; j < colIDs.length; j++) {
					row.put(colIDs[j], help.get(counter * j + i));
				}

				// check if record is empty
				boolean bRecordIsEmpty = true;

				// A row is dropped only when every cell is the empty string, so all-blank rows of
				// the table never reach the output.
				Iterator<String> rowIter = row.keySet().iterator();

				while (rowIter.hasNext()) {
					String key = rowIter.next();
					String value = row.get(key);

					if (!value.equals("")) {
						bRecordIsEmpty = false;
						break;
					}

				}
				// add record if it's not empty
				if (!bRecordIsEmpty) {
					results.add(row);
				}

			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new IllegalArgumentException("Dynamic table data could not be converted", e);
		}

		return results;
	}

	/**
	 * function: check description: check if all dynamic table columns have the same
	 * size, if not add semicolons to fill new row without value
	 * 
	 * @param contextMap
	 * @param colIDs
	 * @return
	 */
	public Map<String, Object> check(Map<String, Object> contextMap, String[] colIDs) {
		log.trace("************************* check(Map<String, Object>, String[]) ********************");

		int max = 0;
		int i = 0;
		try {
			// Finds the longest column, counted in ";"-separated cells with empty cells included.
			for (; i < colIDs.length; i++) {
				String[] tab = contextMap.get(colIDs[i]).toString().split(";", -1);
				if (max < tab.length) {
					max = tab.length;
				}
			}
			int counter = 0;

			for (int j = 0; j < colIDs.length; j++) {
				String[] tab = contextMap.get(colIDs[j]).toString().split(";", -1);
				// Appends one ";" per missing cell, so a column "x" beside a 3-cell column becomes
				// "x;;". This writes into the caller's map and turns the value into a String.
				for (counter = tab.length; counter < max; counter++) {
					contextMap.put(colIDs[j], contextMap.get(colIDs[j]) + ";");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return contextMap;
	}

}

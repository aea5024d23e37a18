/*
 * Copies tabular data into a DataChooserResult, adding one row per record or map and one value per
 * key. Each value is turned into text with String.valueOf, so a null value becomes "null". For
 * paged records the total comes from the page's own total, but for plain maps it is the list size.
 */
package com.valdador.cuf.common.db.datachooser.utils;

import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.query.Page;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult.Row;

import java.util.List;
import java.util.Map;

public class DCConverter {

	public static void convertPageRecordsToDCResult(Page<Record> records, DataChooserResult result) {
		List<Record> listOfRecords = records.getData();
		for (Record record : listOfRecords) {
			Map<String, Object> rowData = record.getData();
			Row row = result.row();
			for (String key : rowData.keySet()) {
				row.value(key, String.valueOf(rowData.get(key)));
			}
		}
		result.setTotal((int) records.getTotal());

	}

	public static void convertListOfMapsToDCResult(List<Map<String, Object>> mapsList, DataChooserResult result) {
		for (Map<String, Object> map : mapsList) {
			Row row = result.row();
			for (String key : map.keySet()) {
				row.value(key, String.valueOf(map.get(key)));
			}
		}
		result.setTotal(mapsList.size());
	}

}

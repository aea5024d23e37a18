/*
 * Exports every row of a database table, chosen through a stored list configuration, to an .xls
 * file at the given path. The configuration supplies the table name and parallel arrays of column
 * names and type names. The type names are mapped to Java classes, and the classes, column headers
 * and rows go to ExcelWriter, which writes into the file stream. Unlike the other tasks shown,
 * this class does not extend AbstractAdvancedTask, and exceptions propagate to the caller. The
 * method is marked deprecated for removal.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.DBService;
import com.talrarex.CUF.util.extension.ExcelWriter;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

public class ExportDBTableToXls {
	
	private Logger log = Logger.getLogger(ExportDBTableToXls.class);

	@AdvancedTask
	(
		name = "exportDBTableToXls", 
		description = "exportDBTableToXls_desc",
		cancelable = false, 
		translator = AdvancedTask.Translator.I18N		
	)
	@Deprecated( since = "4.2",
			     forRemoval = true)
	public void exportToXls(
		@TaskParam(name = "advancedTask.paramName.configurationName", description = "advancedTask.paramDesc.configurationName") String configName, 
		@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String filePath
	) throws HibernateException, Exception{
		
		ListConf lc = ListConfManager.getListConfByName(configName);
		String tableName = lc.getTableName();
		String[] types = lc.getColumnsTypesTab();
		String[] cols = lc.getColumnsTab();
		// The type and column arrays are matched by index, so types[i] describes cols[i].
		Map<String, Class<?>> excelTypes = convertTypes(types, cols);
		
		DBService dbs = new DBService();
		// Loads the whole table into memory before writing.
		List<Map<String, Object>> data = dbs.getDataFromTable(tableName);
		ExcelWriter ew = new ExcelWriter();
		
		File file = new File(filePath);
		// Creates or overwrites the file; the stream is closed once the workbook is written.
		try (FileOutputStream fos = new FileOutputStream(file)) {
		
		// The writer is configured with the extension, headers and types first, and only then
		// generates the workbook into the open stream.
		ew.setExtension("xls");
        ew.setHeaders(cols);
        ew.setExcelTypes(excelTypes);
        ew.generateExcel(data, fos);
		}
		
	}

	private Map<String, Class<?>> convertTypes(String[] types, String[] cols) {
		Map<String, Class<?>> exTypes = new HashMap<String, Class<?>>();
		// The loop runs over the column count, so types must have at least as many entries as
		// cols. The matching is exact and case-sensitive: "integer" maps to Integer, "float" to
		// Double, and "timestamp" to Date. Any other name, including "Integer", falls back to
		// String.
		for (int i=0; i<cols.length; i++){
			if(types[i].equals("integer")) exTypes.put(cols[i], Integer.class);
			else if(types[i].equals("float")) exTypes.put(cols[i], Double.class);
			else if(types[i].equals("timestamp")) exTypes.put(cols[i], Date.class);
			else exTypes.put(cols[i], String.class);
		}
		return exTypes;
	}
}

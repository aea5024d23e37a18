/*
 * Writes one or more sheet definitions into a new workbook, XLSX by default or XLS when set, and
 * then writes the workbook to the stream. For each sheet, row 0 holds the headers, and each data
 * map fills one following row in the sheet's key order. Each non-null value is written by the
 * sheet's writer for that key, or else by one resolved from the value's class. I/O failures become
 * CUFServiceException.
 */
package com.valdador.cuf.io.office;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.ExcelFormat;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.io.office.model.writer.ValueWriterResolver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes sheets to a workbook: a header row, then one row per data map in the sheet's key order.
 * A cell's writer is the sheet's writer for the key, else one chosen by the value's class; null
 * values leave the cell empty.
 */
public class ExcelWriter {

	/**
	 * Any format other than XLS produces an XLSX workbook.
	 */
	private ExcelFormat format = ExcelFormat.XLSX;

	public void setFormat(ExcelFormat format) {
		this.format = format;
	}

	public void write(ExportSheetDefinition sheet, OutputStream os) {
		write(Collections.singletonList(sheet), os);
	}

	public void write(List<ExportSheetDefinition> sheets, OutputStream os) {
		// The try-with-resources closes the workbook after writing; the caller's output stream is
		// left open.
		try (Workbook wb = format == ExcelFormat.XLS ? new HSSFWorkbook() : new XSSFWorkbook()) {
			CreationHelper helper = wb.getCreationHelper();
			for (ExportSheetDefinition definition : sheets) {
				Sheet sheet = wb.createSheet(definition.getName());
				String[] keys = definition.getKeysOrder();
				String[] headers = definition.getHeaders();
				// Headers and keys are separate arrays, so a header row can be wider or narrower
				// than the data columns.
				Row header = sheet.createRow(0);
				for (int i = 0; i < headers.length; i++) {
					header.createCell(i).setCellValue(headers[i]);
				}
				// Data starts below the header: the first map goes to row 1.
				int r = 1;
				for (Map<String, Object> data : definition.getData()) {
					Row row = sheet.createRow(r++);
					for (int i = 0; i < keys.length; i++) {
						// A key missing from a map reads as null and is treated like a null value.
						Object value = data.get(keys[i]);
						Cell cell = row.createCell(i);
						// The cell is created before the null check, so a null value leaves a
						// blank cell rather than no cell.
						if (value == null) {
							continue;
						}
						// A writer set for the key takes precedence over the resolver, which picks
						// by the runtime class of the value.
						ValueWriter writer = definition.getValueWriters().get(keys[i]);
						if (writer == null) {
							writer = ValueWriterResolver.getInstance().resolve(value.getClass());
						}
						// A value the writer rejects leaves the cell blank, with no error.
						if (writer.isValidValue(value)) {
							writer.setCellType(cell, wb, helper);
							writer.setCellValue(cell, value);
						}
					}
				}
			}
			// All sheets are built in memory first and written only at the end, so nothing reaches
			// the stream if a sheet fails.
			wb.write(os);
		} catch (IOException e) {
			// Wrapped unchecked, so callers do not handle IOException.
			throw new CUFServiceException(e);
		}
	}
}

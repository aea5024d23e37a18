/*
 * Reads an Excel workbook from a stream into SheetDefinition objects, with one map per data row.
 * Each public read method opens the workbook through buildWorkbook, which also sets the shared
 * formula evaluator, and then calls readSheet for each sheet; the workbook is closed when the
 * method returns. readSheet first runs getColumnCount, which fills the headers and keys fields
 * from row 0, and only then calls readRow, which indexes both arrays. Because headers, keys and
 * evaluator are instance fields rewritten for each sheet, every call relies on them being set for
 * the sheet currently being read.
 */
package com.valdador.cuf.io.office;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.io.office.model.reader.ValueReaderResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelReader {

	private static final Logger log = LoggerFactory.getLogger(ExcelReader.class);

	private String[] headers;
	private String[] keys;
	private FormulaEvaluator evaluator;
	/**
	 * When true, rows whose values are all null or blank strings are dropped from the result; zero
	 * or false values still count as content.
	 */
	private boolean skipEmptyRows = true;
	private boolean replaceSemicolons = false;
	/**
	 * Set to true by readRow the first time a semicolon is replaced, and never reset by this
	 * class, so it covers every read made by the instance.
	 */
	private boolean semicolonPresentInValues = false;

	/**
	 * Text values then have each ";" (the separator of a table's values in a form) replaced by ",".
	 */
	public void setReplaceSemicolons(boolean replaceSemicolons) {
		this.replaceSemicolons = replaceSemicolons;
	}

	/**
	 * Whether a value read had a ";" replaced.
	 */
	public boolean isSemicolonPresentInValues() {
		return semicolonPresentInValues;
	}

	/**
	 * The first sheet with its headers turned into keys by the mappings' reverse column mappings (the
	 * headers themselves without mappings); with columnsToImport, the rows keep only those keys.
	 */
	public SheetDefinition readFirstSheet(InputStream is, com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings mappings,
			List<String> columnsToImport) {
		try (Workbook wb = buildWorkbook(is)) {
			Sheet sheet = wb.getSheetAt(0);
			SheetDefinition read = readSheet(sheet, mappings == null ? new ImportSheetDefinition(sheet.getSheetName())
					: new ImportSheetDefinition(sheet.getSheetName(), mappings.getReverseColumnMappings()));
			if (columnsToImport != null) {
				for (Map<String, Object> row : read.getData()) {
					// Removing keys through keySet() edits each row map in place: keys not in
					// columnsToImport disappear, and a listed column missing from the sheet simply
					// stays absent.
					row.keySet().retainAll(columnsToImport);
				}
			}
			return read;
		} catch (IOException e) {
			throw new CUFServiceException(e);
		}
	}
	
	public void setSkipEmptyRows(boolean skipEmptyRows) {
		this.skipEmptyRows = skipEmptyRows;
	}

	public SheetDefinition readFirstSheet(InputStream is) {
		try (Workbook wb = buildWorkbook(is)) {
			Sheet sheet = wb.getSheetAt(0);
			return readSheet(sheet, new ImportSheetDefinition(sheet.getSheetName()));
		} catch (IOException e) {
			throw new CUFServiceException(e);
		}
	}

	public SheetDefinition readSheet(String name, InputStream is) {
		try (Workbook wb = buildWorkbook(is)) {
			// getSheet returns null for an unknown name, which readSheet turns into a
			// CUFServiceException.
			Sheet sheet = wb.getSheet(name);
			return readSheet(sheet, new ImportSheetDefinition(name));
		} catch (IOException e) {
			throw new CUFServiceException(e);
		}
	}

	/**
	 * Reads first row and builds keys and headers that will be used in data import.
	 */
	public List<SheetDefinition> read(List<ImportSheetDefinition> importDef, InputStream is) {
		List<SheetDefinition> sheets = new ArrayList<>();
		try (Workbook wb = buildWorkbook(is)) {
			for (ImportSheetDefinition def : importDef) {
				String sheetName = def.getName();
				// Results follow the order of importDef, and each definition's mappings and value
				// readers shape only its own sheet.
				SheetDefinition sheetData = readSheet(wb.getSheet(sheetName), def);
				sheets.add(sheetData);
			}
			return sheets;
		} catch (IOException e) {
			throw new CUFServiceException(e);
		}
	}

	public List<SheetDefinition> readAllSheets(InputStream is) {
		List<SheetDefinition> sheets = new ArrayList<>();
		try (Workbook wb = buildWorkbook(is)) {
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				String sheetName = wb.getSheetName(i);
				SheetDefinition sheetData = readSheet(wb.getSheet(sheetName), new ImportSheetDefinition(sheetName));
				sheets.add(sheetData);
			}
			return sheets;
		} catch (IOException e) {
			throw new CUFServiceException(e);
		}
	}

	private Workbook buildWorkbook(InputStream is) {
		try {
			// WorkbookFactory detects the file format from the stream; any failure, including a
			// stream that is not a workbook, is wrapped in CUFServiceException.
			Workbook wb = WorkbookFactory.create(is);
			// The evaluator is bound to this workbook and kept in a field so readRow can evaluate
			// formula cells on any of its sheets.
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
			return wb;
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
	}

	private SheetDefinition readSheet(Sheet sheet, ImportSheetDefinition importSheet) {
		if (sheet == null) {
			throw new CUFServiceException(new IllegalArgumentException("Sheet not found: " + importSheet.getName()));
		}
		log.debug("Sheet name: {}", sheet.getSheetName());
		log.debug("Reading...");
		List<Map<String, Object>> data = new ArrayList<>();
		// Must run before the row loop, because it sets the headers and keys that readRow indexes
		// by column.
		int colCount = getColumnCount(sheet, importSheet.getMappings());
		int rowCount = sheet.getPhysicalNumberOfRows();
		// Starts at 1 because row 0 holds the headers. The bound is the number of physically
		// present rows, and reading stops at the first missing row, so a gap ends the sheet.
		for (int i = 1; i < rowCount; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				log.warn("Row {} is null. End reading.", i);
				break;
			}
			Map<String, Object> rowData = readRow(row, colCount, importSheet);
			if(skipEmptyRows && isEmpty(rowData)) {
				log.debug("Row {} is empty and property 'skipEmptyRows' is true: skipping", i);
			} else {
				data.add(rowData);
			}
		}
		log.debug("End reading form Excel. Data size: {}", data.size());
		// initHeaders builds a fresh headers array for each sheet, so earlier results keep their
		// own headers.
		return new SheetDefinition(sheet.getSheetName(), data, headers);
	}
	
	private boolean isEmpty(Map<String, Object> row) {
		for(Object value : row.values()) {
			if(!isCellEmpty(value)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isCellEmpty(Object cellValue) {
		if(cellValue == null) {
			return true;
		}
		if(cellValue instanceof String && StringUtils.isBlank((String)cellValue)) {
			return true;
		}
		return false;
	}
	
	

	private Map<String, Object> readRow(Row row, int colCount, ImportSheetDefinition importSheet) {
		Map<String, Object> hm = new HashMap<>();
		for (int i = 0; i < colCount; i++) {
			Cell cell = row.getCell(i);
			String key = keys[i];
			String header = headers[i];
			// Fails on the first data row if two headers resolve to the same key. This happens
			// with repeated header text when there are no mappings, or with two headers absent
			// from the mappings, which both give null.
			if (hm.containsKey(key)) {
				throw new DuplicatedColumnException(key, header);
			}
			log.debug("Column [{}] Row [{}]", header, row.getRowNum());
			if (cell != null) {
				// Readers are looked up by header text, not by key; when none is registered, the
				// resolver picks one from the cell type. The evaluated formula value is passed
				// alongside the raw cell.
				ValueReader reader = importSheet.getValueReaders().get(header);
				if (reader == null) {
					reader = ValueReaderResolver.getInstance().resolve(cell.getCellType(), cell);
				}
				Object value = reader.readCellValue(cell.getCellType(), cell, evaluator.evaluate(cell), reader);
				// Example: "a;b" becomes "a,b", and the semicolon flag turns on.
				if (replaceSemicolons && value instanceof String && ((String) value).contains(";")) {
					value = ((String) value).replace(";", ",");
					semicolonPresentInValues = true;
				}
				hm.put(key, value);
			} else {
				log.debug("Cell is empty");
				// Missing cells still get their key with a null value, so every row map holds all
				// colCount keys.
				hm.put(key, null);
			}
		}
		return hm;
	}

	private int getColumnCount(Sheet sheet, Map<String, String> mappings) {
		Row row = sheet.getRow(0);
		int columnCount = 0;
		// Counts contiguous string header cells from column 0 and stops at the first null,
		// non-string or blank one. For example, headers "Id", "Name", "", "Date" give 2, so later
		// columns are never read. A missing row 0 gives 0.
		for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
			Cell c = row.getCell(i);
			if(c == null || c.getCellType() != Cell.CELL_TYPE_STRING || StringUtils.isBlank(c.getStringCellValue())) {
				break;
			} 
			columnCount++;
		}
		log.debug("Column count: {}", columnCount);
		initHeaders(row, columnCount);
		initKeys(mappings);
		return columnCount;
	}

	private void initKeys(Map<String, String> mappings) {
		boolean hasMappings = mappings != null;
		keys = new String[headers.length];
		for (int i = 0; i < headers.length; i++) {
			if (hasMappings) {
				// A header absent from the mappings gets a null key.
				keys[i] = mappings.get(headers[i]);
			} else {
				keys[i] = headers[i];
			}
		}
	}

	private void initHeaders(Row row, int columnCount) {
		headers = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			Cell c = row.getCell(i);
			headers[i] = c.getStringCellValue();
		}
	}

}

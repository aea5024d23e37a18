package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Used for writing values to cell.
 */
public interface ValueWriter {

	/**
	 * Initialize a cell for setting specific value type.
	 */
	void setCellType(Cell cell, Workbook workbook, CreationHelper helper);

	/**
	 * Sets a cell value (of given type).
	 */
	void setCellValue(Cell cell, Object value);

	/**
	 * Checks for value to meet writer requirements.
	 */
	boolean isValidValue(Object value);

}

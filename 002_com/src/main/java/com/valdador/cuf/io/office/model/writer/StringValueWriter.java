package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Default writer. Attempts to perform a simple conversion of given value to a
 * string.
 */
public class StringValueWriter implements ResolvableValueWriter {

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
	}

	@Override
	public void setCellValue(Cell cell, Object value) {
		// Any value is stored as text; a null value would fail here.
		cell.setCellValue(value.toString());
	}

	@Override
	public boolean isValidValue(Object value) {
		return true;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		// Accepts every class, so it must keep the lowest priority or it would hide the typed
		// writers.
		return true;
	}

	@Override
	public int getPriority() {
		// Lowest priority, so this is the fallback writer when no typed writer matches.
		return 0;
	}

}

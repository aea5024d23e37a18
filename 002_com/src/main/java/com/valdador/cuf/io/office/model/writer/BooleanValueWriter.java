/*
 * Writes Boolean values into spreadsheet cells as boolean cells. canResolveValue accepts only the
 * Boolean class, and priority 8 puts it after the date and numeric writers when a resolver sorts
 * writers by priority.
 */
package com.valdador.cuf.io.office.model.writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writer for {@link Boolean} type.
 */
public class BooleanValueWriter implements ResolvableValueWriter {

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		cell.setCellType(CellType.BOOLEAN);
	}

	@Override
	public void setCellValue(Cell cell, Object value) {
		// Parses the value's string form, so "TRUE" or "true" gives true and any other text gives
		// false.
		cell.setCellValue(Boolean.valueOf(value.toString()));
	}

	@Override
	public boolean isValidValue(Object value) {
		return true;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		return type.equals(Boolean.class);
	}

	@Override
	public int getPriority() {
		return 8;
	}

}

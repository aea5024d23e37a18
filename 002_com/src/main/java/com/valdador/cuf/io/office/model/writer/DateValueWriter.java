/*
 * Formats cells as yyyy-MM-dd dates and writes Date values into them. setCellType must run first
 * to attach the style, and setCellValue then stores the date.
 */
package com.valdador.cuf.io.office.model.writer;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

public class DateValueWriter implements ResolvableValueWriter {

	private final String DATE_FORMAT = "yyyy-MM-dd";

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		// A new style is created for every cell prepared.
		CellStyle cellStyle = workbook.createCellStyle();
	    cellStyle.setDataFormat(helper.createDataFormat().getFormat(DATE_FORMAT));
	    cell.setCellStyle(cellStyle);
	}

	@Override
	public void setCellValue(Cell cell, Object value) {
		// An empty string form leaves the cell unset; otherwise the value is cast to Date.
		if (!StringUtils.isEmpty(value.toString())) {
			Date d = (Date) value;
			cell.setCellValue(d);
		}
	}

	@Override
	public boolean isValidValue(Object value) {
		return true;
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		return type.equals(Date.class);
	}

	@Override
	public int getPriority() {
		return 10;
	}

}

/*
 * Writes numeric values as double cells. isValidValue and canResolveValue share one exact-class
 * test, and priority 9 ranks this writer between the date and boolean writers.
 */
package com.valdador.cuf.io.office.model.writer;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writer for all numeric types.
 */
public class NumericValueWriter implements ResolvableValueWriter {

	@Override
	public void setCellType(Cell cell, Workbook workbook, CreationHelper helper) {
		cell.setCellType(CellType.NUMERIC);
	}

	@Override
	public void setCellValue(Cell cell, Object value) {
		if (!StringUtils.isEmpty(value.toString())) {
			// The number goes through its string form, so a BigDecimal of 12.50 becomes 12.5 and a
			// large BigInteger is rounded to the nearest double.
			double d = Double.valueOf(value.toString());
			cell.setCellValue(d);
		}
	}

	/**
	 * Only an exact class match counts, so Long, Short and Byte do not qualify here.
	 */
	private boolean isNumeric(Class<?> cl) {
		return cl.equals(Integer.class) || cl.equals(Double.class) || cl.equals(Float.class)
				|| cl.equals(BigDecimal.class) || cl.equals(BigInteger.class);
	}

	@Override
	public boolean isValidValue(Object value) {
		return isNumeric(value.getClass());
	}

	@Override
	public boolean canResolveValue(Class<?> type) {
		return isNumeric(type);
	}

	@Override
	public int getPriority() {
		return 9;
	}

}

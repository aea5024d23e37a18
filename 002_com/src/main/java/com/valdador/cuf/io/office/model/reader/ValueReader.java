package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

/**
 * Reads the value of a cell of a given type (the cell's evaluated value is given for formulas).
 */
public interface ValueReader {

	Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader reader);

	boolean isValid(int cellType, Cell cell);
}

/*
 * Reads any spreadsheet cell as text: it accepts every cell, and when the cell type is not string
 * it switches the cell's own type to string before reading, so the cell passed in is changed.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for value of type {@link String}.
 */
public class StringValueReader implements ResolvableValueReader {

    private static final Logger log = LoggerFactory.getLogger(StringValueReader.class);

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return true;
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader reader) {
        if (cellType != Cell.CELL_TYPE_STRING) {
            log.debug("Cell type is not " + "String" + ". Forced conversion to " + "String" + ".");
            // This changes the cell in the workbook itself, so later reads of the same cell see
            // the string type.
            cell.setCellType(Cell.CELL_TYPE_STRING);
        }
        return cell.getStringCellValue();
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        return 0;
    }
}

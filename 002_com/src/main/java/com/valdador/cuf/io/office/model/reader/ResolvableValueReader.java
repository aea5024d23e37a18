package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Reader that the resolver can pick for a cell; higher priority readers are checked first.
 */
public interface ResolvableValueReader extends ValueReader {

	boolean canResolveValue(int cellType, Cell cell);

	int getPriority();
}

/*
 * An immutable value read from a workbook, together with its sheet name and cell alias. Two
 * instances are equal when all three parts are equal, and the parts may be null.
 */
package com.valdador.cuf.io.office.model;

import java.util.Objects;

/**
 * A value read from a workbook with where it came from: the sheet and the cell address (e.g. "C2").
 */
public class CellValue<T> {

	private final T value;
	private final String alias;
	private final String sheetName;

	public CellValue(T value, String alias, String sheetName) {
		this.value = value;
		this.alias = alias;
		this.sheetName = sheetName;
	}

	public T getValue() {
		return value;
	}

	public String getAlias() {
		return alias;
	}

	public String getSheetName() {
		return sheetName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CellValue)) {
			return false;
		}
		CellValue<?> other = (CellValue<?>) o;
		// The raw instanceof check lets CellValue objects with different type arguments compare
		// equal when their parts match.
		return Objects.equals(value, other.value) && Objects.equals(alias, other.alias) && Objects.equals(sheetName, other.sheetName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, alias, sheetName);
	}

	@Override
	public String toString() {
		// For example, a value 5 from cell C2 on sheet Data prints as "Data!C2=5".
		return sheetName + "!" + alias + "=" + value;
	}
}

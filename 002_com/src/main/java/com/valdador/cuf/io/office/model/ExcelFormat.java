package com.valdador.cuf.io.office.model;

/**
 * Workbook formats: the older binary .xls and the newer .xlsx.
 */
public enum ExcelFormat {
	XLS, XLSX
}

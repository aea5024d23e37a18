package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.cuf.plannedtask.administration.helper.StructureAdapter;
import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;

/**
 * Columns of the database table a structure is read from; by default named like the import's keys.
 */
public class DBMappings implements StructureMappings {

	private String[] columnNames = StructureAdapter.KEYS.clone();

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
}

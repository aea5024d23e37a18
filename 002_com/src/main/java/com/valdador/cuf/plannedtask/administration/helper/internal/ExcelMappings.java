package com.valdador.cuf.plannedtask.administration.helper.internal;

import com.valdador.cuf.plannedtask.administration.helper.StructureAdapter;
import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;

import org.springframework.stereotype.Component;

/**
 * Headers of the Excel file a structure is read from, named like the import's keys.
 */
@Component
public class ExcelMappings implements StructureMappings {

	@Override
	public String[] getColumnNames() {
		return StructureAdapter.KEYS.clone();
	}
}

package com.valdador.cuf.plannedtask.administration.structure.helper;

import java.util.Map;

public interface StructureMappings {

	/**
	 * Column order used for export.
	 */
	String[] getColumnNames();
	/**
	 * Maps internal keys to column headers; the reverse map is used for reading.
	 */
	Map<String, String> getColumnMappings();
	Map<String,String> getReverseColumnMappings();
	
}

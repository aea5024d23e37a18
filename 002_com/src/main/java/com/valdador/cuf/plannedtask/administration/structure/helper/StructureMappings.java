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

	/**
	 * Headers a file may lack (none by default).
	 */
	default String[] getOptionalColumns() {
		return null;
	}

	/**
	 * Whether the headers of a file are checked against the mappings (by default they are).
	 */
	default boolean shouldValidateColumns() {
		return true;
	}
	
}

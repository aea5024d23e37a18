package com.valdador.cuf.plannedtask.administration.helper;

/**
 * The source columns of a structure import, in the order of StructureAdapter's keys.
 */
public interface StructureMappings {

	String[] getColumnNames();
}

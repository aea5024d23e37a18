package com.valdador.cuf.plannedtask.administration.structure.exception;

import com.valdador.cuf.exception.CUFServiceException;

/**
 * The structure workbook did not pass validation; the errors are in the task log.
 */
public class StructureValidationException extends CUFServiceException {

	private static final long serialVersionUID = 1L;

	public StructureValidationException() {
		super("Struktura organizacyjna zawiera błędy (szczegóły w logu zadania)");
	}
}

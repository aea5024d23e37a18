/*
 * Adds a type test and a priority for ordering writers.
 */
package com.valdador.cuf.io.office.model.writer;

public interface ResolvableValueWriter extends ValueWriter {
	
	boolean canResolveValue(Class<?> type);
	
	int getPriority();

}

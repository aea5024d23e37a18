/*
 * Lazily created singleton that finds, through classpath scanning, every ResolvableValueReader in
 * this package and its subpackages. It creates each one through its no-argument constructor and
 * sorts them by priority, highest first. resolve returns the first reader that accepts the cell
 * and throws when none accepts it.
 */
package com.valdador.cuf.io.office.model.reader;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.reflections.Reflections;

/**
 * Resolves the reader for a cell. Readers found in this package are tried in descending order of
 * priority.
 */
public class ValueReaderResolver {

	private static ValueReaderResolver instance;
	private final List<ResolvableValueReader> readers = new ArrayList<>();

	private ValueReaderResolver() {
		// Interfaces or abstract subtypes found by the scan can't be instantiated and make
		// construction fail.
		Set<Class<? extends ResolvableValueReader>> types = new Reflections(ValueReaderResolver.class.getPackage().getName())
				.getSubTypesOf(ResolvableValueReader.class);
		for (Class<? extends ResolvableValueReader> type : types) {
			try {
				readers.add(type.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				// A single reader that can't be built stops the resolver from being created at
				// all.
				throw new CUFServiceException("Can't create class: " + type, e);
			}
		}
		// Descending order: priorities 10, 0 and 5 are tried as 10, 5, 0. Readers with equal
		// priority keep no defined relative order.
		readers.sort((r1, r2) -> r2.getPriority() - r1.getPriority());
	}

	/**
	 * Synchronized, so the scan runs once even when threads call this concurrently.
	 */
	public static synchronized ValueReaderResolver getInstance() {
		if (instance == null) {
			instance = new ValueReaderResolver();
		}
		return instance;
	}

	public ValueReader resolve(int cellType, Cell cell) {
		for (ResolvableValueReader reader : readers) {
			if (reader.canResolveValue(cellType, cell)) {
				return reader;
			}
		}
		// Thrown when no reader accepts the cell, naming the cell type it was asked about.
		throw new CUFServiceException("Not supported cell type: " + cellType);
	}
}

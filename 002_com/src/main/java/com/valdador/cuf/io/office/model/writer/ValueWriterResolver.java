package com.valdador.cuf.io.office.model.writer;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Resolves the writer for a given value type. Writers found in this package
 * are tried in descending order of priority.
 * 
 */
public class ValueWriterResolver {

	private static ValueWriterResolver instance;
	private List<ResolvableValueWriter> writers = new ArrayList<>();

	private ValueWriterResolver() {
		// Every ResolvableValueWriter in this package with a public no-argument constructor is
		// instantiated; one failing class aborts construction.
		Reflections reflections = new Reflections(ValueWriterResolver.class.getPackage().getName());
		Set<Class<? extends ResolvableValueWriter>> subTypes = reflections.getSubTypesOf(ResolvableValueWriter.class);

		for (Class<? extends ResolvableValueWriter> type : subTypes) {
			try {
				writers.add(type.newInstance());
			} catch (Exception e) {
				throw new CUFServiceException("Can't create class: " + type, e);
			}
		}
		Collections.sort(writers, new Comparator<ResolvableValueWriter>() {

			@Override
			public int compare(ResolvableValueWriter r1, ResolvableValueWriter r2) {
				// Sorts by descending priority, e.g. 10, 9, 8, 0; equal priorities keep no defined
				// order from the scan.
				return r2.getPriority() - r1.getPriority();
			}
		});
	}

	public static synchronized ValueWriterResolver getInstance() {
		// Lazy creation is synchronized, so concurrent first calls build a single instance.
		if (instance == null) {
			instance = new ValueWriterResolver();
		}
		return instance;
	}

	/**
	 * Returns the first writer in priority order whose class test passes; the exception is raised
	 * only when no writer accepts the type.
	 */
	public ValueWriter resolve(Class<?> type) {
		for (ResolvableValueWriter writer : writers) {
			if (writer.canResolveValue(type)) {
				return writer;
			}
		}
		throw new CUFServiceException("Not supported cell type: " + type);
	}
}

package com.valdador.cuf.search.custom;

import com.valdador.cuf.data.GenericDataFinder;

import java.util.Map;

/**
 * A data finder (a Spring bean) whose rows are column-to-value maps and whose filters are
 * property-to-value maps.
 */
public interface SimpleDataFinder extends GenericDataFinder<Map<String, Object>, Map<String, Object>> {
}

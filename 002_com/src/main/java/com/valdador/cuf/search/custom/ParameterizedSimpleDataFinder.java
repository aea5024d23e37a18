package com.valdador.cuf.search.custom;

import java.util.Map;

/**
 * A simple data finder that takes parameters for one search; the caller clears them afterwards.
 */
public interface ParameterizedSimpleDataFinder extends SimpleDataFinder {

	void setParameters(Map<String, Object> parameters);

	void clearParameters();
}

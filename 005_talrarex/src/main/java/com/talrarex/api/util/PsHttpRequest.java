/*
 * Builds a request in memory so servlet code can be called from the API. The wrapper passes every
 * method it does not override to a dynamic proxy, which answers with empty(...) for the method's
 * return type. Parameters and attributes live in the two maps here, and setParameter fills them
 * before the request is handed over.
 */
package com.talrarex.api.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Zadanie GET z parametrami ustawionymi przez API, bez sesji i bez naglowkow; reszta metod zwraca
 * wartosci puste (null, false, 0).
 */
public class PsHttpRequest extends HttpServletRequestWrapper {

	/**
	 * The LinkedHashMap keeps parameters in the order they were set, for getParameterNames and
	 * getParameterMap.
	 */
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private String characterEncoding = "UTF-8";

	public PsHttpRequest() {
		// Through the proxy, getSession and getHeader return null, getContentLength returns 0,
		// isSecure returns false and getHeaderNames returns an empty enumeration. Void methods get
		// null, which a proxy may return.
		super((HttpServletRequest) Proxy.newProxyInstance(PsHttpRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> empty(method.getReturnType())));
	}

	/**
	 * The primitive return types handled here are boolean, int and long; every other type gets
	 * null.
	 */
	static Object empty(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class || type == long.class) {
			// The casts to Object stop the conditional from promoting both branches to long.
			// Without them an int method would get a Long, which would fail when unboxed to int.
			return type == int.class ? (Object) 0 : (Object) 0L;
		}
		if (type == Enumeration.class) {
			return Collections.emptyEnumeration();
		}
		return null;
	}

	public void setParameter(String name, String value) {
		// Each call replaces earlier values, so a name holds exactly one value.
		parameters.put(name, new String[] { value });
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// Returns the first value, or null for a name that was never set.
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Callers cannot change the map, but it still shows later setParameter calls.
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		this.characterEncoding = encoding;
	}
}

/*
 * Configures how one sheet is imported: its name, an optional mapping between header texts and
 * keys, and value readers keyed by header text. ExcelReader passes the mappings to its key lookup
 * and looks up value readers by the header found in row 0. Keys and headers are derived lazily
 * from the mappings and then cached.
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSheetDefinition {

	private static final Logger log = LoggerFactory.getLogger(ImportSheetDefinition.class);

	private String name;
	private String[] keysOrder;
	private String[] headers;
	private InputStream input;
	private String path;

	public InputStream getInput() {
		return input;
	}

	public void setInput(InputStream input) {
		this.input = input;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Keyed by header text as it appears in the sheet's first row, since ExcelReader looks readers
	 * up by header.
	 */
	private Map<String, ValueReader> valueReaders = new HashMap<String, ValueReader>();
	private Map<String, String> mappings;

	public ImportSheetDefinition(String name) {
		this(name, null);
	}

	public ImportSheetDefinition(String name, Map<String, String> mappings) {
		this.name = name;
		this.mappings = mappings;
	}

	public String getName() {
		return name;
	}

	public String[] getKeysOrder() {
		if (keysOrder == null) {
			// Keys come only from the mappings' keys; with null or empty mappings and no keys set,
			// this throws CUFServiceException.
			keysOrder = readKeysFromMappings();
			if (keysOrder == null) {
				throw new CUFServiceException("Can't read sheet keys");
			}
		}
		return keysOrder;

	}

	private String[] readKeysFromMappings() {
		String[] keys = null;
		if (mappings == null || mappings.isEmpty()) {
			log.debug("No data.");
		} else {
			keys = MapUtils.keysToArray(mappings);
		}
		return keys;
	}

	public void setKeysOrder(String[] keysOrder) {
		this.keysOrder = keysOrder;
	}

	public Map<String, String> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Each key is passed through mappings, so the headers are the mapping values in key order. The
	 * array is built once and is not refreshed if the mappings change later.
	 */
	public String[] getHeaders() {
		if (headers == null) {
			String[] keys = getKeysOrder();
			headers = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				String header = getHeader(key);
				headers[i] = header;
			}
		}
		return headers;
	}

	private String getHeader(String key) {
		if (mappings != null) {
			return mappings.get(key);
		} else {
			return key;
		}
	}

	public Map<String, ValueReader> getValueReaders() {
		return valueReaders;
	}

	public void setValueReaders(Map<String, ValueReader> valueReaders) {
		this.valueReaders = valueReaders;
	}
	
	/**
	 * Registers a reader under the given header text, replacing any earlier one.
	 */
	public void setValueWriter(String key, ValueReader valueReader) {
		valueReaders.put(key, valueReader);
	}

}

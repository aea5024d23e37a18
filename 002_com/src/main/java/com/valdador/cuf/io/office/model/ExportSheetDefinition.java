/*
 * Describes a sheet to be written: its rows, plus the column keys, header texts and value writers
 * registered per key. getKeysOrder works out the column keys once and caches them. getHeaders
 * turns those keys into header texts through mappings and caches that result too. Because both are
 * cached, changing data, mappings or keysSource after the first call leaves them as they were.
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.writer.ValueWriter;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ExportSheetDefinition extends SheetDefinition {
	
	public enum KeysSource {
			DATA, MAPPING
	}

	private static final Logger log = LoggerFactory.getLogger(ExportSheetDefinition.class);

	private String[] keysOrder;
	/**
	 * Chooses where getKeysOrder looks first; the other source is still tried if the chosen one
	 * yields nothing.
	 */
	private KeysSource keysSource = KeysSource.DATA;
	private Map<String, ValueWriter> valueWriters = new HashMap<String, ValueWriter>();
	private Map<String, String> mappings;

	public ExportSheetDefinition(String name, List<Map<String, Object>> data) {
		super(name, data);
	}
	
	public void setKeysSource(KeysSource keysSource) {
		// Spring's Assert rejects null with an IllegalArgumentException.
		Assert.notNull(keysSource);
		this.keysSource = keysSource;
	}

	public String[] getKeysOrder() {
		if (keysOrder != null) {
			return keysOrder;
		} else {
			if(this.keysSource == KeysSource.DATA) {
				keysOrder = readKeysFromData();
			} else if(this.keysSource == KeysSource.MAPPING) {
				keysOrder = readKeysFromMappings();
			}
			// Fallback example: with keysSource MAPPING and null mappings, the keys come from the
			// first data row. If data is empty too, mappings are tried again and then the
			// exception is thrown.
			if(keysOrder == null) {
				keysOrder = readKeysFromData();
				if(keysOrder == null) {
					keysOrder = readKeysFromMappings();
					if(keysOrder == null) {
						throw new CUFServiceException("Can't read sheet keys");
					}
				}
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

	private String[] readKeysFromData() {
		String[] keys = null;
		if (data.isEmpty()) {
			log.debug("No data.");
		} else {
			// Only the first row's keys are used, so columns present only in later rows are not
			// exported.
			keys = MapUtils.keysToArray(data.get(0));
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

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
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
			// A key absent from mappings gives a null header.
			return mappings.get(key);
		} else {
			return key;
		}
	}

	public Map<String, ValueWriter> getValueWriters() {
		return valueWriters;
	}

	public void setValueWriters(Map<String, ValueWriter> valueWriters) {
		this.valueWriters = valueWriters;
	}
	
	public void setValueWriter(String key, ValueWriter valueWriter) {
		valueWriters.put(key, valueWriter);
	}
	
}

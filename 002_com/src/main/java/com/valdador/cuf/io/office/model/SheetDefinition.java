/*
 * Holds one sheet's name, its rows as key-to-value maps, and its header texts. The package-private
 * constructor leaves headers null for subclasses that compute them, such as ExportSheetDefinition.
 */
package com.valdador.cuf.io.office.model;

import java.util.List;
import java.util.Map;

public class SheetDefinition {

	protected List<Map<String, Object>> data;
	protected String name;
	protected String[] headers;

	SheetDefinition(String name, List<Map<String, Object>> data) {
		this.data = data;
		this.name = name;
	}

	public SheetDefinition(String name, List<Map<String, Object>> data, String[] headers) {
		this.data = data;
		this.name = name;
		this.headers = headers;
	}
	
	public List<Map<String, Object>> getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public String[] getHeaders() {
		return headers;
	}

}

/*
 * Holds the column layout for organisational unit import: the ordered keys name, symbol,
 * higherOrgUnit and directorPosition, a map from each key to its header label, and the inverse map
 * from label back to key. The private constructor fills columnNames and columnMappings before the
 * inverse map is built from them. getInstance builds one shared instance and hands out its
 * internal array and maps directly.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class OrgUnitMappings implements StructureMappings{

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
	
	private static OrgUnitMappings instance;

	public static OrgUnitMappings getInstance() {
		if (instance == null) {
			instance = new OrgUnitMappings();
		}
		return instance;
	}
	
	private OrgUnitMappings(){
		initColumnNames();
		initColumnMappings();
		initReverseColumnMappings();
	}

	/**
	 * Labels must stay distinct: if two keys shared a label, only one key would survive the
	 * inversion, and which one would depend on HashMap iteration order.
	 */
	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : columnMappings.keySet()){
			reverseColumnMappings.put(columnMappings.get(key), key);
		}
	}

	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("name", "Nazwa");
		columnMappings.put("symbol", "Symbol");
		columnMappings.put("higherOrgUnit", "Jednostka nadrzędna");
		columnMappings.put("directorPosition", "Stanowisko kierownicze");
	}

	/**
	 * Keeps the column order, which the key set of a HashMap does not preserve; the entries match
	 * the keys of columnMappings.
	 */
	private void initColumnNames() {
		columnNames = new String[] {"name", "symbol", "higherOrgUnit", "directorPosition"};
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public Map<String, String> getColumnMappings() {
		return columnMappings;
	}

	@Override
	public Map<String, String> getReverseColumnMappings() {
		return reverseColumnMappings;
	}
}

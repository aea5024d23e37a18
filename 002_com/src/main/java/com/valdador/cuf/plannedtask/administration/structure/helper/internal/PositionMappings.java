/*
 * Holds the column layout for position import: the ordered keys name, symbol, higherPosition,
 * orgUnit and roles, a map from each key to its header label, and the inverse map from label back
 * to key. The private constructor fills all three in dependency order. getInstance lazily creates
 * one shared instance and returns its internal array and maps directly.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PositionMappings implements StructureMappings{

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
	
	private static PositionMappings instance;

	public static PositionMappings getInstance() {
		if (instance == null) {
			instance = new PositionMappings();
		}
		return instance;
	}
	
	private PositionMappings(){
		initColumnNames();
		initColumnMappings();
		initReverseColumnMappings();
	}

	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : columnMappings.keySet()){
			reverseColumnMappings.put(columnMappings.get(key), key);
		}
	}

	/**
	 * These values are header labels; initReverseColumnMappings turns them back into keys, for
	 * example Role→roles.
	 */
	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("name", "Nazwa");
		columnMappings.put("symbol", "Symbol");
		columnMappings.put("higherPosition", "Stanowisko nadrzędne");
		columnMappings.put("orgUnit", "Jednostka organizacyjna");
		columnMappings.put("roles", "Role");
	}

	private void initColumnNames() {
		columnNames = new String[] {"name", "symbol", "higherPosition", "orgUnit", "roles"};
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

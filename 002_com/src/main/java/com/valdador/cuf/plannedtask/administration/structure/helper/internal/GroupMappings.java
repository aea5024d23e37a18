/*
 * Holds the column layout for group import: the ordered keys name and description, a map from each
 * key to its display label, and the inverse map from label back to key. The private constructor
 * builds all three once. getInstance creates one shared instance on first call and reuses it
 * afterwards. The getters return these structures themselves, not copies, so a change made by one
 * caller is seen by every later caller.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GroupMappings implements StructureMappings{

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
	
	private static GroupMappings instance;

	public static GroupMappings getInstance() {
		if (instance == null) {
			instance = new GroupMappings();
		}
		return instance;
	}
	
	private GroupMappings(){
		initColumnNames();
		initColumnMappings();
		initReverseColumnMappings();
	}

	/**
	 * Swaps key and value of every entry, for example name→Nazwa becomes Nazwa→name, so
	 * columnMappings must already be filled, which the constructor order ensures.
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
		columnMappings.put("description", "Opis");
	}

	private void initColumnNames() {
		columnNames = new String[] {"name", "description"};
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

/*
 * Holds the column layout for user import: eight ordered keys from userName to positions, a map
 * from each key to its header label, and the inverse map from label back to key. The private
 * constructor builds the key array and the forward map, and then derives the inverse map from the
 * forward map. getInstance creates one shared instance on first call and returns its internal
 * array and maps directly, not copies.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper.internal;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UserMappings implements StructureMappings{

	private String[] columnNames;
	private Map<String, String> columnMappings;
	private Map<String, String> reverseColumnMappings;
	
	private static UserMappings instance;
	
	private UserMappings(){
		initColumnNames();
		initColumnMappings();
		initReverseColumnMappings();
	}
	
	public static UserMappings getInstance() {
		if (instance == null) {
			instance = new UserMappings();
		}
		return instance;
	}

	/**
	 * Swaps key and value of every entry, for example Login→userName, so it runs only after
	 * initColumnMappings. Two keys with the same label would collapse into one entry.
	 */
	private void initReverseColumnMappings() {
		reverseColumnMappings = new HashMap<>();
		for (String key : columnMappings.keySet()){
			reverseColumnMappings.put(columnMappings.get(key), key);
		}
	}

	private void initColumnMappings() {
		columnMappings = new HashMap<>();
		columnMappings.put("userName", "Login");
		columnMappings.put("firstName", "Imię");
		columnMappings.put("lastName", "Nazwisko");
		columnMappings.put("password", "Hasło");
		columnMappings.put("email", "Email");
		columnMappings.put("number", "Nr");
		columnMappings.put("groups", "Grupy");
		columnMappings.put("positions", "Stanowiska");
	}

	/**
	 * The keys follow the same order as the parameters of OverrideMode.importUser, from userName
	 * to positions.
	 */
	private void initColumnNames() {
		columnNames = new String[] {"userName", "firstName", "lastName", "password", "email", "number", "groups", "positions"};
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

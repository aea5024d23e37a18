package com.valdador.cuf.plannedtask.administration.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Turns rows read from an Excel file or a database table into the rows the import modes read:
 * the n-th source column becomes the n-th key below, values as text.
 */
@Component
public class StructureAdapter {

	public static final String[] KEYS = { "userName", "password", "email", "firstName", "lastName", "number", "groups",
			"positionSymbol", "positionName", "higherPositionSymbol", "roles", "organizationalUnitName",
			"organizationalUnitSymbol", "directorPositionSymbol", "higherOrganizationalUnitSymbol" };

	public List<Map<String, String>> convertImportingStructure(List<Map<String, Object>> raw, StructureMappings mappings) {
		String[] columns = mappings.getColumnNames();
		List<Map<String, String>> converted = new ArrayList<>();
		for (Map<String, Object> row : raw) {
			Map<String, String> map = new HashMap<>();
			for (int i = 0; i < KEYS.length && i < columns.length; i++) {
				Object value = row.get(columns[i]);
				map.put(KEYS[i], value == null ? null : value.toString().trim());
			}
			converted.add(map);
		}
		return converted;
	}
}

/*
 * Turns workflow variables into table rows, pairing each variable with the column id at the same
 * index. If no variable is an array, the result is a single row. Otherwise there is one row per
 * element of the longest array: scalar variables repeat in every row, and shorter arrays give null
 * past their end. If the variable and column counts differ, an assertion fails before any row is
 * built.
 */
package com.valdador.precomponents.common.db.application.utils;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class VariablesConverter {
	
	public static List<Map<String, Object>> convertVariablesToMapList(Variable[] variables, String[] colIds){
		List<Map<String, Object>> dbData = new ArrayList<Map<String, Object>>();
		compareLengths(variables.length, colIds.length);	
		// With no variables at all, this branch adds one empty row.
		if(!doesContainTabularVariables(variables)) {
			addOrdinaryVariablesData(dbData, variables, colIds);
		}else {
			addTabularVariablesData(dbData, variables, colIds);
		}
		return dbData;
	}

	private static void addOrdinaryVariablesData(List<Map<String, Object>> dbData, Variable[] variables, String[] colIds) {
		Map<String, Object> ordinaryVariablesRow = new HashMap<String, Object>();
		for (int i = 0; i < variables.length; i++) {
			ordinaryVariablesRow.put(colIds[i], variables[i].getValue());
		}
		dbData.add(ordinaryVariablesRow);
		
	}

	private static void addTabularVariablesData(List<Map<String, Object>> dbData, Variable[] variables, String[] colIds) {
		// Example: arrays of lengths 3 and 1 plus one scalar give 3 rows. The scalar appears in
		// all of them; the short array fills row 0 and gives null in rows 1 and 2.
		int dynamicTableLength = determineDynamicTableLength(variables);
		createEmptyRows(dynamicTableLength, dbData);
		for (int i = 0; i < variables.length; i++) {
			for (int j = 0; j < dbData.size(); j++) {
				fillRowsWithData(dbData, variables, i, j, colIds);
			}
		}
	}

	private static void fillRowsWithData(List<Map<String, Object>> dbData, Variable[] variables, int horizontalIndex, int verticalIndex, String[] colIds) {
		Map<String, Object> row = dbData.get(verticalIndex);
		if(!variables[horizontalIndex].isArray()) {
			row.put(colIds[horizontalIndex], variables[horizontalIndex].getValue());
		}else {
			Object[] values = (Object[]) variables[horizontalIndex].getValue();
			row.put(colIds[horizontalIndex], verticalIndex < values.length ? values[verticalIndex] : null);
		}
		
	}

	private static void compareLengths(int variablesLength, int colIdsLength) {
		// Assert.isTrue throws IllegalArgumentException with this message when the counts differ.
		Assert.isTrue(colIdsLength==variablesLength, "The number of variables is not the same as the number of column ids!");
		
	}
	
	private static int determineDynamicTableLength(Variable[] variables) {
		int dynamicTableLength = 0;
		for (Variable variable : variables) {
			if(variable.isArray()) {
				Object[] values = (Object[]) variable.getValue();
				if(values.length > dynamicTableLength) {
					// If every array is empty, the length stays 0 and no rows are produced.
					dynamicTableLength = values.length;
				}
			}
		}
		return dynamicTableLength;
	}

	private static boolean doesContainTabularVariables(Variable[] variables) {
		for (Variable variable : variables) {
			if(variable.isArray())
				return true;
		}
		return false;
	}

	private static void createEmptyRows(int dynamicTableLength, List<Map<String, Object>> dbData) {
		for (int i = 0; i < dynamicTableLength; i++) {
			Map<String, Object>row = new HashMap<String, Object>();
			dbData.add(row);
		}
		
	}

}

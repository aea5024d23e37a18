/*
 * Turns the parsed sheets of a structure workbook into four row lists, for groups, org units,
 * positions and users, where each value keeps the cell address and sheet name it came from. The
 * constructor finds each sheet by its exact name and reads it through that sheet's mappings. The
 * setters let callers replace any list afterwards.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellReference;

public class StructureData {
	
	/**
	 * Sheets are looked up in this order (groups first), and the first one missing throws, so no
	 * partly filled StructureData is ever built.
	 */
	public StructureData(List<SheetDefinition> struct){
		groups = cells(getSheet(struct , "Grupy"), GroupMappings.getInstance());
		orgUnits = cells(getSheet(struct, "Jednostki organizacyjne"), OrgUnitMappings.getInstance());
		positions = cells(getSheet(struct, "Stanowiska"), PositionMappings.getInstance());
		users = cells(getSheet(struct, "U\u017cytkownicy"), UserMappings.getInstance());
	}
	
	private SheetDefinition getSheet(List<SheetDefinition> struct, String name) {
		for(SheetDefinition excelSheet : struct) {
			// Names must match exactly, including case, and the first sheet with that name wins.
			if(excelSheet.getName().equals(name)) {
				return excelSheet;
			}
		}
		throw new CUFServiceException("Sheet with name " + name + " not found");
	}

	/**
	 * Each row's values as text with the cell they were read from (column of the key's header,
	 * row counted from the header row); every key of the mappings is there, null when empty.
	 */
	private List<Map<String, CellValue<String>>> cells(SheetDefinition sheet, StructureMappings mappings) {
		List<Map<String, CellValue<String>>> rows = new ArrayList<>();
		// Header positions are used only to build cell addresses; the value itself is looked up by
		// mapping key.
		List<String> headers = Arrays.asList(sheet.getHeaders());
		List<Map<String, String>> values = MapUtils.valuesToString(sheet.getData());
		for (int i = 0; i < values.size(); i++) {
			Map<String, CellValue<String>> row = new HashMap<>();
			for (String key : mappings.getColumnNames()) {
				String header = mappings.getColumnMappings().get(key);
				// indexOf gives -1 when the file has no such header.
				int column = headers.indexOf(header);
				// Without a matching header the alias is the header text itself plus the row
				// number. Row 1 holds headers, so data row i sits at spreadsheet row i + 2. For
				// example, a header in the third column (index 2) on the first data row (i = 0)
				// gives "C2".
				String alias = (column < 0 ? header : CellReference.convertNumToColString(column)) + (i + 2);
				// A key missing from the row's values still gets an entry, holding a null value.
				row.put(key, new CellValue<>(values.get(i).get(key), alias, sheet.getName()));
			}
			rows.add(row);
		}
		return rows;
	}

	private List<Map<String, CellValue<String>>> users;
	private List<Map<String, CellValue<String>>> positions;
	private List<Map<String, CellValue<String>>> orgUnits;
	private List<Map<String, CellValue<String>>> groups;

	public List<Map<String, CellValue<String>>> getUsers() {
		return users;
	}

	public void setUsers(List<Map<String, CellValue<String>>> users) {
		this.users = users;
	}

	public List<Map<String, CellValue<String>>> getPositions() {
		return positions;
	}

	public void setPositions(List<Map<String, CellValue<String>>> positions) {
		this.positions = positions;
	}

	public List<Map<String, CellValue<String>>> getOrgUnits() {
		return orgUnits;
	}

	public void setOrgUnits(List<Map<String, CellValue<String>>> orgUnits) {
		this.orgUnits = orgUnits;
	}

	public List<Map<String, CellValue<String>>> getGroups() {
		return groups;
	}

	public void setGroups(List<Map<String, CellValue<String>>> groups) {
		this.groups = groups;
	}

}

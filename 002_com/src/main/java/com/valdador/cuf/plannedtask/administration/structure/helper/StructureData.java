package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.util.collection.map.MapUtils;

import java.util.List;
import java.util.Map;

public class StructureData {
	
	/**
	 * Each sheet's rows are turned into string maps keyed by the internal column names; a missing
	 * sheet makes construction fail.
	 */
	public StructureData(List<SheetDefinition> struct){
		groups = MapUtils.valuesToString(getSheet(struct , "Grupy"));
		orgUnits = MapUtils.valuesToString(getSheet(struct, "Jednostki organizacyjne"));
		positions = MapUtils.valuesToString(getSheet(struct, "Stanowiska"));
		users = MapUtils.valuesToString(getSheet(struct, "U\u017cytkownicy"));
	}
	
	/**
	 * Returns the first sheet whose name matches exactly and case-sensitively; duplicate names
	 * after the first are ignored.
	 */
	private List<Map<String,Object>> getSheet(List<SheetDefinition> struct, String name) {
		for(SheetDefinition excelSheet : struct) {
			if(excelSheet.getName().equals(name)) {
				return excelSheet.getData();
			}
		}
		throw new CUFServiceException("Sheet with name " + name + " not found");
	}

	private List<Map<String, String>> users;
	private List<Map<String, String>> positions;
	private List<Map<String, String>> orgUnits;
	private List<Map<String, String>> groups;

	public List<Map<String, String>> getUsers() {
		return users;
	}

	public void setUsers(List<Map<String, String>> users) {
		this.users = users;
	}

	public List<Map<String, String>> getPositions() {
		return positions;
	}

	public void setPositions(List<Map<String, String>> positions) {
		this.positions = positions;
	}

	public List<Map<String, String>> getOrgUnits() {
		return orgUnits;
	}

	public void setOrgUnits(List<Map<String, String>> orgUnits) {
		this.orgUnits = orgUnits;
	}

	public List<Map<String, String>> getGroups() {
		return groups;
	}

	public void setGroups(List<Map<String, String>> groups) {
		this.groups = groups;
	}

}

/*
 * Writes the current structure to an Excel file. The injected builder produces the rows for users,
 * positions, org units and groups. Each list is wrapped in a sheet definition whose header labels
 * and key order come from that sheet's mappings. ExcelWriter then writes all four sheets to one
 * stream opened on the given path.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.ExcelWriter;
import com.valdador.cuf.io.office.model.ExportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StructureExporter {

	private static final Logger log = LoggerFactory.getLogger(StructureExporter.class);

	@Autowired
	ExportStructureBuilder structureBuilder;

	public void exportStructure(String path) {
		log.info("Export strucutre to Excel File: {}", path);
		
		// All rows are built in memory before the file is opened, so an exception from the builder
		// is not wrapped and leaves any existing file at the path untouched.
		List<ExportSheetDefinition> sheets = readStructure();
		write(sheets, path);
	}

	/* ----- private ----------------------------------------------------------------------------------------- */
	/**
	 * Builds data for all sheets.
	 */
	private List<ExportSheetDefinition> readStructure(){

		// The builder is called in the order users, positions, org units, groups, and each
		// result's size is logged at debug level; a null list here would throw on size().
		List<Map<String, Object>> users = structureBuilder.buildUsersMap();
		log.debug("Builded usersData. Size: {}", users.size());
		
		List<Map<String, Object>> positions = structureBuilder.buildPositionsMap();
		log.debug("Builded positionsData. Size: {}", positions.size());
		
		List<Map<String, Object>> orgUnits = structureBuilder.buildOrgUnitsMap();
		log.debug("Builded orgUnitsData. Size: {}", orgUnits.size());

		List<Map<String, Object>> groups = structureBuilder.buildGroupsMap();
		log.debug("Builded groupsData. Size: {}", groups.size());

		List<ExportSheetDefinition> sheets = new ArrayList<>();

		// Users
		ExportSheetDefinition usersSheet = new ExportSheetDefinition("U\u017cytkownicy", users);
		// The mapping of key to column name supplies the header labels, and the column names array
		// fixes the key order. The same pair is set for each of the four sheets.
		StructureMappings um = UserMappings.getInstance();
		usersSheet.setMappings(um.getColumnMappings());
		usersSheet.setKeysOrder(um.getColumnNames());

		// Positions
		ExportSheetDefinition positionsSheet = new ExportSheetDefinition("Stanowiska", positions);
		StructureMappings pm = PositionMappings.getInstance();
		positionsSheet.setMappings(pm.getColumnMappings());
		positionsSheet.setKeysOrder(pm.getColumnNames());

		// Org units
		ExportSheetDefinition orgUnitsSheet = new ExportSheetDefinition("Jednostki organizacyjne", orgUnits);
		StructureMappings om = OrgUnitMappings.getInstance();
		orgUnitsSheet.setMappings(om.getColumnMappings());
		orgUnitsSheet.setKeysOrder(om.getColumnNames());

		// Groups
		ExportSheetDefinition groupsSheet = new ExportSheetDefinition("Grupy", groups);
		StructureMappings gm = GroupMappings.getInstance();
		groupsSheet.setMappings(gm.getColumnMappings());
		groupsSheet.setKeysOrder(gm.getColumnNames());

		// The writer receives the sheets in this order: users, positions, org units, groups.
		sheets.addAll(Arrays.asList(usersSheet, positionsSheet, orgUnitsSheet, groupsSheet));
		return sheets;
	}

	private void write(List<ExportSheetDefinition> sheets, String path) {
		OutputStream os = null;
		try {
			log.info("Writing...");
			// FileOutputStream truncates an existing file at this path.
			os = new FileOutputStream(new File(path));
			ExcelWriter ew = new ExcelWriter();
			ew.write(sheets, os);
		} catch (Exception e) {
			// Any exception from opening or writing, checked or not, is rethrown as a
			// CUFServiceException wrapping the cause.
			throw new CUFServiceException(e);
		} finally{
			// Runs after both success and failure, so the stream is closed even when writing
			// throws.
			IOUtils.closeQuietly(os);
		}
	}
}

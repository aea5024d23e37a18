/*
 * Static helpers that carry out the import steps driven by ImportOrgStructure. They check the
 * file, turn a column mapping into a sheet definition that reads every cell as a string, and read
 * the workbook with ExcelReader into a StructureData. They then map the textual mode to a
 * Spring-managed ImportStructureMode bean, which a fresh StructureImporter uses to write the data.
 */
package com.valdador.cuf.plannedtask.administration.structure;

import com.valdador.cuf.io.office.ExcelReader;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.io.office.model.reader.StringValueReader;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.plannedtask.administration.structure.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureImporter;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureMappings;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class ImportStructureUtils {

    private static final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");

    /**
     * Accepted read modes; resolveMode compares them ignoring case.
     */
    public static final String APPEND = "APPEND";
    public static final String STANDARD = "STANDARD";
    public static final String OVERRIDE = "OVERRIDE";

    /**
     * Only logs an error naming the path when the file is missing or unreadable; it returns
     * normally in every case.
     */
    public static void checkFileExist(String path) {
        File file = new File(path);
        if (!file.exists() || !file.canRead()) {
            taskLog.error("Brak pliku lub praw do odczytu. Proszę sprawdzić czy podany plik istnieje na serwerze, gdzie zainstalowany jest system lub prawa dostępu do pliku: " + path);
        }
    }

    /**
     * The column map is the mapping's reverse column mappings, and each of its keys gets its own
     * StringValueReader, so every mapped column is read as text.
     */
    public static ImportSheetDefinition getSheetDefinitionForStructure(String name, StructureMappings structureMappings) {
        ImportSheetDefinition sheet = new ImportSheetDefinition(name, structureMappings.getReverseColumnMappings());
        Map<String, ValueReader> valueReaders = new HashMap<String, ValueReader>();
        for (String key : structureMappings.getReverseColumnMappings().keySet()) {
            valueReaders.put(key, new StringValueReader());
        }
        sheet.setValueReaders(valueReaders);

        return sheet;
    }

    /**
     * The stream is closed by try-with-resources. If opening or reading fails, the exception is
     * logged and the StructureData wraps the empty list created above.
     */
    public static StructureData importDataFromXls(List<ImportSheetDefinition> importSheetDefinitions, String path) {
        List<SheetDefinition> sheetDefinitions = new ArrayList<SheetDefinition>();
        try (FileInputStream is = new FileInputStream(path)) {
            ExcelReader reader = new ExcelReader();
            sheetDefinitions = reader.read(importSheetDefinitions, is);
        } catch (Exception e) {
            taskLog.error("Błąd odczytu pliku: " + e);
        }

        return new StructureData(sheetDefinitions);
    }

    /**
     * A new StructureImporter is created for each call and receives the resolved mode bean
     * together with the two user-handling options unchanged.
     */
    public static void exportDataToDatabase(StructureData data, String mode, String unusedUsersHandleType, String assignmentUsers) {
        StructureImporter importer = new StructureImporter();

        importer.importStructure(data, resolveMode(mode), unusedUsersHandleType, assignmentUsers);
    }

    /**
     * Example: "Override" matches OVERRIDE and returns the importOrgStructureOverrideMode bean.
     * Any unlisted value, such as "MERGE", throws IllegalArgumentException.
     */
    public static ImportStructureMode resolveMode(String mode) {
        if (mode.equalsIgnoreCase(APPEND)) {
            return SpringContext.getBean("importOrgStructureAppendMode");
        } else if (mode.equalsIgnoreCase(STANDARD)) {
            return SpringContext.getBean("importOrgStructureStandardMode");
        } else if (mode.equalsIgnoreCase(OVERRIDE)) {
            return SpringContext.getBean("importOrgStructureOverrideMode");
        } else {
            throw new IllegalArgumentException("Nie obsługiwany tryb importu: " + mode);
        }

    }

}

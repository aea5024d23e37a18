/*
 * Runs an organisation-structure import from an Excel workbook as a scheduled task. It checks the
 * file path, builds sheet definitions for the users, groups, positions and organisational units
 * tabs, and reads the workbook into a StructureData. The data is then validated in the requested
 * mode and written to the database through ImportStructureUtils. The task logger is installed in
 * ContextLogger for the whole run and cleared afterwards.
 */
package com.valdador.cuf.plannedtask.administration.structure;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;
import com.valdador.cuf.plannedtask.administration.structure.helper.StructureValidator;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.GroupMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.OrgUnitMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.PositionMappings;
import com.valdador.cuf.plannedtask.administration.structure.helper.internal.UserMappings;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.logging.LoggerLevel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportOrgStructure {

    private static final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");

    /**
     * Convenience overload that passes empty strings for the unused-users handling and
     * user-assignment options, then runs the full four-argument import.
     */
    public void importStructure(String path, String mode) throws Exception {
        importStructure(path, mode, "", "");
    }

    /**
     * Entry point registered as a non-cancelable scheduled task. Its name, description and
     * parameter labels go through the I18N translator, so they are translation keys rather than
     * display text.
     */
    @Deprecated
    @AdvancedTask(name = "importStructure", description = "importStructure", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importStructure(@TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path,
                                @TaskParam(name = "read_mode", description = "read_mode_desc")String mode,
                                @TaskParam(name = "Unused_users", description = "Unused_users_desc")String unusedUsersHandleType,
                                @TaskParam(name = "Assign_users_tasks", description = "Assign_users_tasks_desc")String assignmentUsers)
            throws Exception{
        // Installed before any step so that every step logs through the task logger at INFO level.
        // The finally block clears it even when a step throws.
        ContextLogger.set(taskLog, LoggerLevel.INFO);
        try {
            ImportStructureUtils.checkFileExist(path);
            List<ImportSheetDefinition> importSheetDefinitions = buildDefinitions();
            StructureData data = ImportStructureUtils.importDataFromXls(importSheetDefinitions, path);
            StructureValidator validator = SpringContext.getBean(StructureValidator.class);
            // Validation runs before the export, so an exception from the validator ends the task
            // before anything reaches the database.
            validator.validateStructure(data, mode);

            ImportStructureUtils.exportDataToDatabase(data, mode, unusedUsersHandleType, assignmentUsers);
        }finally {
            ContextLogger.clear();
        }

    }


    /**
     * Each entry pairs the exact tab name expected in the workbook with the mapping singleton that
     * supplies that sheet's columns. Renaming a tab in the workbook means changing the matching
     * literal here.
     */
    private List<ImportSheetDefinition> buildDefinitions() {
        List<ImportSheetDefinition> definitions = new ArrayList<ImportSheetDefinition>();
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Użytkownicy", UserMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Grupy", GroupMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Stanowiska", PositionMappings.getInstance()));
        definitions.add(ImportStructureUtils.getSheetDefinitionForStructure("Jednostki organizacyjne", OrgUnitMappings.getInstance()));
        return definitions;
    }

}

/*
 * Reads rows of parsed structure sheets and hands each row's cell values to an
 * ImportStructureMode, which does the actual importing. importStructure sets the shared mode field
 * and then walks groups, organizational units, positions, unit associations and users, in that
 * order, before calling mode.clean(). The organizational unit rows are walked twice: the second
 * pass, for associations, runs only after every position row has gone to the mode.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.util.ContextLogger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class StructureImporter {
    
    /**
     * Shared by all private import steps, which call it without a null check; importStructure
     * overwrites whatever setMode stored.
     */
    private ImportStructureMode mode;
    
    private static final Logger log = ContextLogger.getLogger(StructureImporter.class);
    
    public void setMode(ImportStructureMode mode) {
        this.mode = mode;
    }
    
    /**
     * Each row map must hold every key read here; a missing key makes get return null and the
     * following getValue call throws NullPointerException, stopping the whole import.
     */
    private void importGroups(List<Map<String, CellValue<String>>> sGroups) {
        for (Map<String, CellValue<String>> sGroup : sGroups) {
            
            String name = sGroup.get("name").getValue();
            String desc = sGroup.get("description").getValue();

            mode.importGroup(name, desc);
        }
        // The logged number is the count of rows passed on, not how many the mode accepted.
        log.info("Zaimportowano grupy: " + sGroups.size());
    }
    
    /**
     * Steps run strictly in this order, each finishing all its rows before the next begins.
     */
    public void importStructure(StructureData sd, ImportStructureMode mode) {
        this.mode = mode;
        importGroups(sd.getGroups());
        importOrgUnits(sd.getOrgUnits());
        importPositons(sd.getPositions());
        // Same org unit rows as the units step, now passed for their links to the higher unit and
        // director position.
        importOrgUnitsAssotiations(sd.getOrgUnits());
        importUsers(sd.getUsers());
        
        // Reached only if every earlier step completed; an exception from any mode call skips
        // clean().
        mode.clean();
        
        log.info("Zakończono importowanie struktury.");
        
    }
   
    /**
     * The handling of unused users and the assignment of their tasks are taken as options of the
     * run; no mode acts on them, so they are only logged.
     */
    public void importStructure(StructureData sd, ImportStructureMode mode, String unusedUsersHandleType, String assignmentUsers) {
        log.info("Nieużywani użytkownicy: {}, przypisanie zadań: {}", unusedUsersHandleType, assignmentUsers);
        importStructure(sd, mode);
    }

    private void importOrgUnitsAssotiations(List<Map<String, CellValue<String>>> sOrgUnits) {
        
        for (Map<String, CellValue<String>> sOrgUnit : sOrgUnits) {
            String symbol = sOrgUnit.get("symbol").getValue();
            String higherOrgUnit = sOrgUnit.get("higherOrgUnit").getValue();
            String directorPosition = sOrgUnit.get("directorPosition").getValue();

            mode.importOrgUnitAssotiations(symbol, higherOrgUnit, directorPosition);
        }
        log.info("Zaimportowano powiązania jednostek organizacyjnych: " + sOrgUnits.size());
    }
    
    private void importUsers(List<Map<String, CellValue<String>>> sUsers) {

        for (Map<String, CellValue<String>> sUser : sUsers) {
            // Login is lowercased before import, so "JKowal" and "jkowal" arrive as the same name;
            // a null value here throws.
            String userName = sUser.get("userName").getValue().toLowerCase();
            String firstName = sUser.get("firstName").getValue();
            String lastName = sUser.get("lastName").getValue();
            String password = sUser.get("password").getValue();
            String email = sUser.get("email").getValue();
            String number = sUser.get("number").getValue();
            String groups = sUser.get("groups").getValue();
            String positions = sUser.get("positions").getValue();
            
            mode.importUser(userName, firstName, lastName, password, email, number, groups, positions);
            
        }
        log.info("Zaimportowano użytkowników: " + sUsers.size());
    }
    
    private void importPositons(List<Map<String, CellValue<String>>> sPositions) {
        for (Map<String, CellValue<String>> sPosition : sPositions) {
            String name = sPosition.get("name").getValue();
            String symbol = sPosition.get("symbol").getValue();
            String higherPosition = sPosition.get("higherPosition").getValue();
            String orgUnit = sPosition.get("orgUnit").getValue();
            String roles = sPosition.get("roles").getValue();
            
            mode.importPosition(name, symbol, higherPosition, orgUnit, roles);
        }
        log.info("Zaimportowano stanowiska: " + sPositions.size());
    }
    
    private void importOrgUnits(List<Map<String, CellValue<String>>> sOrgUnits) {
        for (Map<String, CellValue<String>> sOrgUnit : sOrgUnits) {
            String name = sOrgUnit.get("name").getValue();
            String symbol = sOrgUnit.get("symbol").getValue();
            String higherOrgUnit = sOrgUnit.get("higherOrgUnit").getValue();
            String directorPosition = sOrgUnit.get("directorPosition").getValue();
            
            mode.importOrgUnit(name, symbol, higherOrgUnit, directorPosition);
        }
        log.info("Zaimportowano jednostki organizacyjne: " + sOrgUnits.size());
    }
    
}

/*
 * Checks parsed structure sheets before import, collecting every problem as a message and, if
 * there are any, logging them all and throwing StructureValidationException. Groups,
 * organizational units, positions and users are checked in that order. Each step records its names
 * or symbols in instance sets that later lookups consult first. When a name is not in the sheet,
 * existence checks fall back to the system finders, except in "OVERRIDE" mode, where only sheet
 * entries count. The instance sets are never cleared, so a second validateStructure call on the
 * same instance still sees the first call's entries.
 */
package com.valdador.cuf.plannedtask.administration.structure.helper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.plannedtask.administration.structure.exception.StructureValidationException;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.cuf.util.ContextLogger;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * helper do walidacji arkuszy struktury
 */

@Component
@Scope(value = "prototype")
public class StructureValidator {
       
    /**
     * Each message ends with an opening quote; checkDuplicates appends the duplicated name, the
     * closing quote and the list of cells.
     */
    private final String GROUP_DUPLICATED_MESSAGE = "W arkuszu Grupy zdefiniowano wiele grup o nazwie: \""; 
    private final String ORG_UNIT_DUPLICATED_MESSAGE = "W arkuszu Jednostki organizacyjne zdefiniowano wiele jednostek o symbolu: \""; 
    private final String POSITION_DUPLICATED_MESSAGE = "W arkuszu Stanowiska zdefiniowano wiele stanowisk o symbolu: \""; 
    private final String USER_DUPLICATED_MESSAGE = "W arkuszu Użytkownicy zdefiniowano wielu użytkowników o nazwie: \""; 
    private final String USER_POSITION_DUPLICATED_MESSAGE = "W arkuszu Użytkownicy zdefiniowano wiele stanowisk o symbolu: \""; 
    private static final Logger log = ContextLogger.getLogger(com.valdador.cuf.plannedtask.administration.helper.StructureImporter.class);
    private @Autowired
    UserService us;
    private @Autowired
    OrganizationalUnitFinder ouFinder;
    private @Autowired
    PositionFinder posFinder;
    
    /**
     * Filled while rows are checked, so lookups in later steps can match entries defined in the
     * sheets without querying the system.
     */
    Set<String> usersExisting = new HashSet<>();
    Set<String> groupsExisting = new HashSet<>();
    Set<String> ouExisting = new HashSet<>();
    Set<String> posExisting = new HashSet<>();
    Set<String> dirPos = new HashSet<>();
    /**
     * Compared only against "OVERRIDE" (sheet entries only) and "APPEND" (positions must also be
     * free); any other value gets neither behaviour.
     */
    private String mode;
    
    public void validateStructure(StructureData sd, String mode) {
        // A set, so identical messages, such as the same missing group in two cells with equal
        // alias, appear once.
        Set<String> errors = new HashSet<>();
        this.mode = mode;
        try{	
            validateGroups(sd.getGroups(), errors);
            // Runs before validatePosition so ouExisting is complete when positions check their
            // unit; director positions cannot use posExisting yet, which is why the raw position
            // rows are passed in.
            validateOrgUnits(sd.getOrgUnits(), sd.getPositions(), errors);
            validatePosition(sd.getPositions(), errors);
            validateUsers(sd.getUsers(), errors);
        
            if(!errors.isEmpty()){
                log.error("Znaleziona liczba błędów: {}", errors.size());
                for(String error : errors){
                    log.error(error);
                }
                    // Thrown only after every step has run, so a single run reports all errors at
                    // once.
                    throw new StructureValidationException();
            }
        } catch(Throwable e){
            throw e;
        }
    }
    
    private void validateUsers(List<Map<String, CellValue<String>>> sUsers, Set<String> errors) {
        Multimap<String, String> usersName = ArrayListMultimap.create();
        Multimap<String, String> posSymbols = ArrayListMultimap.create();
        
        for (Map<String, CellValue<String>> sUser : sUsers) {
            CellValue<String> userName = sUser.get("userName");
            CellValue<String> groups = sUser.get("groups");
            CellValue<String> positions = sUser.get("positions");
            CellValue<String> email = sUser.get("email");
            
            // Blank or null logins are collected too, so two empty login cells also yield a
            // duplicate-user error.
            usersName.put(userName.getValue(), userName.getAlias());
          
            String userPositions = positions.getValue();
            
            if(userPositions != null){
                // Split without trimming: "K1;K2" gives K1 and K2, while "K1; K2" gives " K2". A
                // symbol listed in two user rows, or twice in one cell, gets two entries and is
                // reported as a duplicate.
                for(String position : userPositions.split(";")){
                    posSymbols.put(position, positions.getAlias());
                }  
            }
            if(StringUtils.isBlank(userName.getValue()))
                errors.add("Login nie może być pusty. Proszę sprawdzić arkusz: " + userName.getSheetName() + " komórka: " + userName.getAlias());
            // The inner check runs only for a non-blank email; an empty email is allowed.
            if(StringUtils.isNotBlank(email.getValue()))
            if(!checkMail(email))
                errors.add("Użytkownik: " + userName.getValue() + " posiada niepoprawny email: " + email.getValue() +". Proszę sprawdzić arkusz Użytkownicy komórka: " + email.getAlias());
            // Every user needs at least one group; each listed group must be in the Groups sheet
            // or, outside OVERRIDE, exist in the system.
            if(StringUtils.isBlank(groups.getValue()))
                errors.add("Grupa użytkownika nie może być pusta. Proszę sprawdzić arkusz: " + groups.getSheetName() + " komórka: " + groups.getAlias());
            else
                checkGroups(groups, errors);    
            if(StringUtils.isNotBlank(positions.getValue()))
                checkPositions(positions, errors);
            
        }
        checkDuplicates(usersName, USER_DUPLICATED_MESSAGE, errors);
        checkDuplicates(posSymbols, USER_POSITION_DUPLICATED_MESSAGE, errors);
    }

    private void checkPositions(CellValue<String> positions, Set<String> errors) {
        for(String symbol : positions.getValue().split(";")){
            if(!positionExist(symbol))
                errors.add("Nie znaleziono stanowiska: \""+symbol + "\" w arkuszu: " + positions.getSheetName() + ". Proszę sprawdzić komórkę: " + positions.getAlias());
            // In APPEND mode each listed position is also looked up in the system and rejected if
            // a user already holds it.
            if("APPEND".equals(mode))
                checkPositionAvailable(positions, symbol, errors);
        }	
    }
    
    private void checkPositionAvailable(CellValue<String> positions, String symbol, Set<String> errors){
        // The lookup passes "user" so that getUser can be read on the returned position.
        Position position = posFinder.findBySymbol(symbol, new String[]{"user"});
        if(position != null && position.getUser() != null){
            String username = position.getUser().getUserName();
            errors.add("Stanowisko \"" + symbol + "\" przypisane do użytkownika w arkuszu \"" + positions.getSheetName() + "\" w komórce " + positions.getAlias() + " nie jest dostępne. Przypisane jest ono aktualnie do użytkownika \"" + username + "\".");
        }
    }
        
    /**
     * Higher positions not found at their row are kept in hpos and rechecked after the loop, when
     * posExisting holds every sheet symbol. So a row may name a superior defined further down: row
     * 2 naming "DIR" found in row 9 passes in the second check.
     */
    private void validatePosition(List<Map<String, CellValue<String>>> sPositions, Set<String> errors) {
        Multimap<String, String> positionSymbols = ArrayListMultimap.create();
        Set<CellValue<String>> hpos = new HashSet<>();
        
        for (Map<String, CellValue<String>> sPosition : sPositions) {
            CellValue<String> name = sPosition.get("name");
            CellValue<String> symbol = sPosition.get("symbol");
            CellValue<String> higherPosition = sPosition.get("higherPosition");
            CellValue<String> orgUnit = sPosition.get("orgUnit");
            CellValue<String> roles = sPosition.get("roles");
            
            positionSymbols.put(symbol.getValue(), symbol.getAlias());
            if(StringUtils.isBlank(name.getValue())){
                errors.add("Stanowisko nie może być puste. Proszę sprawdzić arkusz: " + symbol.getSheetName() + " komórka: " + name.getAlias());
            }
            if(StringUtils.isBlank(symbol.getValue())){
                errors.add("Symbol stanowiska nie może być pusty. Proszę sprawdzić arkusz: " + symbol.getSheetName() + " komórka: " + symbol.getAlias());
            }
            if(StringUtils.isNotBlank(higherPosition.getValue()))
                if(!positionExist(higherPosition.getValue())){
                    hpos.add(higherPosition);
                }
            // ouExisting already holds every org unit symbol from the earlier step, so any unit in
            // the sheet matches regardless of row order.
            if(StringUtils.isNotBlank(orgUnit.getValue()))
                if(!ouExist(orgUnit.getValue()))
                    errors.add("Nie znaleziono jednostki organizacyjnej: \""+orgUnit.getValue() + "\" w arkuszu: " +orgUnit.getSheetName() + ". Proszę sprawdzić komórkę: " + orgUnit.getAlias());
            checkRole(roles, errors);
            // Added even when blank, so a later empty reference would match.
            posExisting.add(symbol.getValue());
        }
        for(CellValue<String> pos : hpos){
            if(!positionExist(pos.getValue())){
                errors.add("Nie znaleziono stanowiska kierowniczego: \"" +pos.getValue() +"\" w arkuszu: " +pos.getSheetName() + ". Proszę sprawdzić komórkę: " + pos.getAlias());
            }
        }
        checkDuplicates(positionSymbols, POSITION_DUPLICATED_MESSAGE, errors);
    }
    
    /**
     * Sheet symbols first; in OVERRIDE mode nothing outside the sheet counts, otherwise the system
     * finder decides.
     */
    private boolean positionExist(String symbol){
        if(posExisting.contains(symbol))
            return true;
        if("OVERRIDE".equals(mode))
                    return false;
        if(posFinder.findBySymbol(symbol, new String[0]) == null)
            return false;
        return true;
    }
    
    private boolean ouExist(String symbol){
        if(ouExisting.contains(symbol))
            return true;
        if("OVERRIDE".equals(mode))
            return false;
        if(ouFinder.findBySymbol(symbol, new String[0]) == null)
            return false;
        return true;
    
    }
    
    
    /**
     * Higher units are collected during the loop and checked only after it, once ouExisting holds
     * all sheet symbols, so a unit may name a parent listed below it.
     */
    private void validateOrgUnits(List<Map<String, CellValue<String>>> sOrgUnits, List<Map<String, CellValue<String>>> positions, Set<String> errors) {
        Multimap<String, String> orgUnitsSymbols = ArrayListMultimap.create();
        Set<CellValue<String>> hous = new HashSet<>();
        
        for (Map<String, CellValue<String>> sOrgUnit : sOrgUnits) {
            CellValue<String> name = sOrgUnit.get("name");
            CellValue<String> symbol = sOrgUnit.get("symbol");
            CellValue<String> higherOrgUnit = sOrgUnit.get("higherOrgUnit");
            CellValue<String> directorPosition = sOrgUnit.get("directorPosition");
            
            orgUnitsSymbols.put(symbol.getValue(), symbol.getAlias());
            
            if(StringUtils.isBlank(name.getValue())){
                errors.add("Jednostka organizacyjna nie może być pusta. Proszę sprawdzić arkusz: " + symbol.getSheetName() + " komórka: " + name.getAlias());
            }
            if(StringUtils.isBlank(symbol.getValue())){
                errors.add("Symbol jednostki organizacyjnej nie może być pusty. Proszę sprawdzić arkusz: " + symbol.getSheetName() + " komórka: " + symbol.getAlias());
            }
            if(StringUtils.isNotBlank(higherOrgUnit.getValue())) {
                hous.add(higherOrgUnit);
            }
            if(StringUtils.isNotBlank(directorPosition.getValue())){
               // Only in OVERRIDE mode is the director position checked, and only against the
               // Positions sheet rows; other modes add no error for it here.
               if("OVERRIDE".equals(mode))
                    checkPositionsInTemplate(positions, directorPosition, symbol, errors);  // sprawdza czy w arkuszu zostało zdefiniowane dane stanowisko
                dirPos.add(directorPosition.getValue());
            }
           ouExisting.add(symbol.getValue());
        }
        for(CellValue<String> hou : hous){
            if(!ouExist(hou.getValue())){
                errors.add("Nie znaleziono jednostki nadrzędnej: \"" +hou.getValue() + "\" w arkuszu: " + hou.getSheetName() + ". Proszę sprawdzić komórkę: " + hou.getAlias());
            }
        }
        checkDuplicates(orgUnitsSymbols, ORG_UNIT_DUPLICATED_MESSAGE, errors);
    }

    private void validateGroups(List<Map<String, CellValue<String>>> sGroups, Set<String> errors) {
        Multimap<String, String> groups = ArrayListMultimap.create();
        
        for (Map<String, CellValue<String>> sGroup : sGroups) {
            CellValue<String> name = sGroup.get("name");
            
            if(StringUtils.isBlank(name.getValue())){
                errors.add("Nazwa grupy nie może być pusta. Proszę sprawdzić arkusz: " + name.getSheetName() + " komórka: " + name.getAlias());
            }
            
            
            // Blank names are recorded as well, so two empty group names produce both blank-name
            // errors and a duplicate error.
            groups.put(name.getValue(), name.getAlias());
            groupsExisting.add(name.getValue());
        }
        checkDuplicates(groups, GROUP_DUPLICATED_MESSAGE, errors);
    }

    private void checkGroups(CellValue<String> groups, Set<String> errors) {
        for(String group : groups.getValue().split(";")){
            if(!groupExist(group))
                errors.add("Nie znaleziono grupy: \""+group + "\" w arkuszu: " + groups.getSheetName() + ". Proszę sprawdzić komórkę: " + groups.getAlias());
        }
    }
    
    private boolean groupExist(String groupName){
        if(groupsExisting.contains(groupName))
            return true;
        if("OVERRIDE".equals(mode))
            return false;
        UserGroup u = us.getGroup(groupName, new String[0]);
        if(u == null)
            return false;
        return true;
    }

    /**
     * Uses isEmpty, not isBlank, so a whitespace-only cell is still split and each part looked up
     * as a role id.
     */
    private void checkRole(CellValue<String> sRoles, Set<String> errors) {
        if(!StringUtils.isEmpty(sRoles.getValue())){
            for(String role : sRoles.getValue().split(";")){
                Role r = getRole(role, sRoles);
                if(r == null){
                    errors.add("Rola o id: "+role + " nie istnieje w systemie. Proszę sprawdzić arkusz:" + sRoles.getSheetName()+ " komórka: " + sRoles.getAlias());	
                }
            }
        }
    }

    private Role getRole(String roleId, CellValue<String> sRoles){
        return CUFFactory.getRoleHelper().getRole(roleId, sRoles);
    }
    
    private boolean checkMail(CellValue<String> email) {
        Pattern pattern = Pattern.compile("[a-z0-9_+.-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,4}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email.getValue());
        return matcher.matches();
    }
    
    /**
     * For key "K1" with cells B2 and B5 the added text is the message followed by: K1". Sprawdź
     * komórki: B2, B5. Keys seen only once add nothing.
     */
    private void checkDuplicates(Multimap<String, String> duplicates, String message, Set<String> errors){
        for(String name : duplicates.keySet()){
            Collection<String> cells = duplicates.get(name);
            if(cells.size() > 1){
                errors.add(message+ name + "\". Sprawdź komórki: " + StringUtils.join(cells, ", "));  	
            }
        }
    }
    
    /**
     * Adds one error unless the non-blank symbol of some positions row equals the director position
     * value.
     */
    private void checkPositionsInTemplate(List<Map<String, CellValue<String>>> positions, CellValue<String> directorPosition, CellValue<String> symbol, Set<String> errors){
        // Linear scan over all position rows for each director position, stopping at the first
        // exact, case-sensitive match.
        for(Map<String, CellValue<String>> position : positions){
                CellValue<String> cell = position.get("symbol");
                String positionName = cell.getValue();
                if(StringUtils.isNotBlank(positionName)){
                    if(positionName.equals(directorPosition.getValue())){
                        return;
                    }
                }
            }
        errors.add("Nie znaleziono stanowiska kierowniczego: \"" + directorPosition.getValue() + "\" jednostki organizacyjnej: \"" + symbol.getValue() + "\" w arkuszu: Stanowiska. Sprawdź arkusz: " + directorPosition.getSheetName() + " komórka: " + directorPosition.getAlias());
    }
    
    
}

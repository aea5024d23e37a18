/*
 * Checks the organizational unit data application, which reads items of a unit and writes each one
 * into a process variable. UserStructure builds the units, users and positions once and removes
 * them after. run starts a process and passes a ';'-separated list of units, items and target
 * variables, pairing the items with the variables by position. The process variables are then
 * returned.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OrganizationalUnitDataApplication (the copy of 010_valdador). */
class OrganizationalUnitDataTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    private static Map<String, Object> run(String symbol, String data, String variables) throws Exception {
        String process = Platform.startProcess();
        Platform.run(Kind.APPLICATION, "organizational-unit-data", process, "symbol=" + symbol, "data=" + data,
                "variablesToSave=" + variables);
        return Platform.variables(process);
    }

    private static String[] sorted(Object array) {
        // The array elements are copied into a String[] and sorted, so the comparison ignores the
        // order of users in the sub-unit results.
        String[] items = Arrays.copyOf((Object[]) array, ((Object[]) array).length, String[].class);
        Arrays.sort(items);
        return items;
    }

    @Test
    void applicationWritesEachItemIntoItsVariable() throws Exception {
        // The same users item is written twice. The array variable results gets the array, and the
        // text variable number gets the logins joined by ';'.
        Map<String, Object> variables = run("usr_ou", "name;users;users;directorPositionSymbol", "customer;results;number;login");
        assertEquals("USR Dział", variables.get("customer"));
        assertArrayEquals(new String[] {"usr_ala", "usr_bob"}, (Object[]) variables.get("results"));
        assertEquals("usr_ala;usr_bob", variables.get("number"));
        assertEquals("usr_p_bob", variables.get("login"));
    }

    @Test
    void subUnitItemsReachOneLevelDown() throws Exception {
        // The test expects subUsers to hold the sub-unit's two users and allUsers the three users
        // of the unit and its sub-unit.
        Map<String, Object> variables = run("usr_ou", "subOuSymbol;subUsers;allUsers", "customer;items;results");
        assertEquals("usr_sub", variables.get("customer"));
        assertArrayEquals(new String[] {"usr_ala", "usr_ola"}, sorted(variables.get("items")));
        assertArrayEquals(new String[] {"usr_ala", "usr_bob", "usr_ola"}, sorted(variables.get("results")));
    }

    @Test
    void higherUnitAndDirectorComeFromTheFirstSymbolOrAreEmpty() throws Exception {
        Map<String, Object> variables = run("usr_sub", "higherOuSymbol;directorPositionName", "customer;number");
        assertEquals("usr_ou", variables.get("customer"));
        assertNull(variables.get("number"));
        // With two symbols, the director position name comes from the first one, the unit whose
        // director is set.
        assertEquals("Szef", run("usr_ou;usr_sub", "directorPositionName", "customer").get("customer"));
    }

    @Test
    void singleValuesIntoArraysAndUnknownItemsFail() throws Exception {
        // Both a single value aimed at an array variable and an item name the application does not
        // know are expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run("usr_ou", "name", "results"));
        assertThrows(IllegalArgumentException.class, () -> run("usr_ou", "usr_size", "customer"));
    }

    @Test
    void unknownUnitLeavesItsItemsUnwritten() throws Exception {
        // For an unknown unit the text variable is expected to stay null, while the users item
        // leaves an empty string.
        Map<String, Object> variables = run("usr_none", "name;users", "customer;number");
        assertNull(variables.get("customer"));
        assertEquals("", variables.get("number"));
    }
}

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
        String[] items = Arrays.copyOf((Object[]) array, ((Object[]) array).length, String[].class);
        Arrays.sort(items);
        return items;
    }

    @Test
    void applicationWritesEachItemIntoItsVariable() throws Exception {
        Map<String, Object> variables = run("t5_ou", "name;users;users;directorPositionSymbol", "customer;results;number;login");
        assertEquals("T5 Dział", variables.get("customer"));
        assertArrayEquals(new String[] {"t5_ala", "t5_bob"}, (Object[]) variables.get("results"));
        assertEquals("t5_ala;t5_bob", variables.get("number"));
        assertEquals("t5_p_bob", variables.get("login"));
    }

    @Test
    void subUnitItemsReachOneLevelDown() throws Exception {
        Map<String, Object> variables = run("t5_ou", "subOuSymbol;subUsers;allUsers", "customer;items;results");
        assertEquals("t5_sub", variables.get("customer"));
        assertArrayEquals(new String[] {"t5_ala", "t5_ola"}, sorted(variables.get("items")));
        assertArrayEquals(new String[] {"t5_ala", "t5_bob", "t5_ola"}, sorted(variables.get("results")));
    }

    @Test
    void higherUnitAndDirectorComeFromTheFirstSymbolOrAreEmpty() throws Exception {
        Map<String, Object> variables = run("t5_sub", "higherOuSymbol;directorPositionName", "customer;number");
        assertEquals("t5_ou", variables.get("customer"));
        assertNull(variables.get("number"));
        assertEquals("Szef", run("t5_ou;t5_sub", "directorPositionName", "customer").get("customer"));
    }

    @Test
    void singleValuesIntoArraysAndUnknownItemsFail() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> run("t5_ou", "name", "results"));
        assertThrows(IllegalArgumentException.class, () -> run("t5_ou", "t5_size", "customer"));
    }

    @Test
    void unknownUnitLeavesItsItemsUnwritten() throws Exception {
        Map<String, Object> variables = run("t5_none", "name;users", "customer;number");
        assertNull(variables.get("customer"));
        assertEquals("", variables.get("number"));
    }
}

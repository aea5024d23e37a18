/*
 * Checks that the index-synchronizing application class and dual class are each registered under
 * their own id, and that both copy the index values of a process's documents of one class into
 * process variables. The class-wide setup builds two document classes whose ids every test shares:
 * invoices with untyped Customer and Number indexes plus a LONG Qty and a DATE Due, and others
 * with Customer alone. Each test starts its own process, adds documents, then runs a component
 * with a class id and two ';' lists in which index names and variable names are paired by
 * position, and reads the variables back.
 */
package com.valdador.cuf.common.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** SynchronizeIndexesApp ("synchronize-indexes-app") and SynchronizeIndexesDual ("synchronize-indexes"), each run by its class name. */
class SynchronizeIndexesTest {

    /**
     * Compared with the class names the registry returns, and also used as the component argument
     * of the parameterized runs, so renaming either class breaks both uses.
     */
    private static final String APP = "com.valdador.cuf.common.documents.application.SynchronizeIndexesApp";
    private static final String DUAL = "com.valdador.cuf.common.documents.dual.SynchronizeIndexesDual";

    private static long invoices;
    private static long others;

    @BeforeAll
    static void classes() throws Exception {
        Platform.harness();
        // Clears classes with the "doc_si_" prefix before the same names are created again below.
        Archive.drop("doc_si_");
        invoices = Archive.documentClass("doc_si_invoice", "Customer", "Qty:LONG", "Due:DATE", "Number");
        others = Archive.documentClass("doc_si_other", "Customer");
    }

    @Test
    void eachClassHasAnIdOfItsOwn() {
        ComponentRegistry registry = SpringContext.getBean(ComponentRegistry.class);
        assertEquals(APP, registry.get(Kind.APPLICATION, "synchronize-indexes-app").getType().getName());
        assertEquals(DUAL, registry.get(Kind.APPLICATION, "synchronize-indexes").getType().getName());
    }

    /**
     * Four runs: each class under each of the two kinds; JUnit converts the kind column from text
     * to the Kind enum by constant name.
     */
    @ParameterizedTest
    @CsvSource({APP + ",APPLICATION", APP + ",VARIABLE_SETTER", DUAL + ",APPLICATION", DUAL + ",VARIABLE_SETTER"})
    void copiesTheIndexValuesIntoTheVariables(String component, Kind kind) throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoices, "a.pdf", process, null, Map.of(Archive.index(invoices, "Customer"), "ACME",
                Archive.index(invoices, "Qty"), 3L, Archive.index(invoices, "Due"), "2024-05-01"));

        // Positional pairing: Customer to customer, Qty to quantity, Due to due.
        Platform.run(kind, component, process, "docClass=" + invoices, "indexes=Customer;Qty;Due", "variables=customer;quantity;due");

        Map<String, Object> variables = Platform.variables(process);
        assertEquals("ACME", variables.get("customer"));
        assertEquals(3L, variables.get("quantity"));
        // The expectations show the typed indexes keep their type: LONG arrives as a Long and DATE
        // as a Joda LocalDate, although Due was stored from a text date.
        assertEquals(new LocalDate(2024, 5, 1), variables.get("due"));
    }

    @ParameterizedTest
    @ValueSource(strings = {APP, DUAL})
    void theNewestVersionWinsAndBlankOrMissingIndexesKeepTheVariables(String component) throws Exception {
        // result starts as "keep" so the test can see that the Missing index, which the class
        // lacks, leaves this variable as it was.
        String process = Platform.startProcess("result=keep");
        long customer = Archive.index(invoices, "Customer");
        long number = Archive.index(invoices, "Number");
        WfDocument revised = Archive.add(invoices, "b.pdf", process, null, Map.of(customer, "B1", number, "1"));
        // Version two sets Customer to B2 and leaves Number blank.
        Archive.newVersion(revised, "b2", Map.of(customer, "B2", number, ""));
        Archive.add(invoices, "a.pdf", process, null, Map.of(customer, "A", number, "5"));
        // A document of the other class; its "other" value must not reach customer.
        Archive.add(others, "o.pdf", process, null, Map.of(Archive.index(others, "Customer"), "other"));

        Platform.run(Kind.APPLICATION, component, process, "docClass=" + invoices, "indexes=Customer;Number;Missing",
                "variables=customer;number;result");

        Map<String, Object> variables = Platform.variables(process);
        // B2 beats both B1 and the later a.pdf's A; number comes from a.pdf because the newest
        // version's Number is blank.
        assertEquals("B2", variables.get("customer"));
        assertEquals("5", variables.get("number"));
        assertEquals("keep", variables.get("result"));
    }

    @ParameterizedTest
    @ValueSource(strings = {APP, DUAL})
    void aNumberOrDateIndexGoesIntoATextVariableAsText(String component) throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoices, "c.pdf", process, null, Map.of(Archive.index(invoices, "Qty"), 7L,
                Archive.index(invoices, "Due"), "2024-06-02"));

        // Qty goes into number and Due into customer, both variables the other tests fill with
        // text.
        Platform.run(Kind.APPLICATION, component, process, "docClass=" + invoices, "indexes=Qty;Due",
                "variables=number;customer");

        Map<String, Object> variables = Platform.variables(process);
        assertEquals("7", variables.get("number"));
        // Only the prefix is checked, so whatever follows the date in its text form is left open.
        assertEquals(true, String.valueOf(variables.get("customer")).startsWith("2024-06-02"));
    }
}

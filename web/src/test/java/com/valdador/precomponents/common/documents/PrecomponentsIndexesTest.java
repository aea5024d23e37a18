/*
 * Checks two document-index components against two scratch document classes. One copies index
 * values of the documents on the process's open activity into variables matched by index name; the
 * other writes variables into the indexes of every document of one class, matched by index id.
 * Setup drops classes with the pre_si_ prefix, then creates an invoice class with text, LONG and
 * DATE indexes and a second class that also has Customer, so tests can show that only the chosen
 * class changes. The indexes helper reads stored values straight from the database.
 */
package com.valdador.precomponents.common.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The precomponents "pre-synchronize-indexes-app" (index values of the activity's documents into
 * variables, by index name) and "synchronize-indexes-from-variables" (variables into the indexes of
 * one class's documents, by index id).
 */
class PrecomponentsIndexesTest {

    /**
     * Passed as a class name, while the other component is run by its hyphenated name.
     */
    private static final String FROM_VARIABLES = "com.valdador.precomponents.common.documents.application.SynchronizeIndexesFromVariables";

    /**
     * Ids of the two classes, created once and shared by every test; each test starts its own
     * process so documents of other tests do not interfere.
     */
    private static long invoices;
    private static long others;

    @BeforeAll
    static void classes() throws Exception {
        Platform.harness();
        Archive.drop("pre_si_");
        // Index specs are name or name:TYPE; the returned id is also the suffix of the class's
        // pm_idx000 table read by indexes().
        invoices = Archive.documentClass("pre_si_invoice", "Customer", "Qty:LONG", "Due:DATE");
        others = Archive.documentClass("pre_si_other", "Customer", "Note");
    }

    /**
     * Runs the index-to-variable application with indexes and variables as parallel semicolon
     * lists and returns the process variables afterwards.
     */
    private static Map<String, Object> toVariables(String process, String indexes, String variables) throws Exception {
        Platform.run(Kind.APPLICATION, "pre-synchronize-indexes-app", process, "indexes=" + indexes, "variables=" + variables);
        return Platform.variables(process);
    }

    @Test
    void indexValuesOfTheDocumentsGoIntoTheVariablesByName() throws Exception {
        String process = Platform.startProcess();
        // Attached to the open activity; Due is given as text and comes back as a LocalDate, Qty
        // as a Long.
        Archive.add(invoices, "a.pdf", process, Platform.openActivity(process), Map.of(Archive.index(invoices, "Customer"), "ACME",
                Archive.index(invoices, "Qty"), 3L, Archive.index(invoices, "Due"), "2024-05-01"));
        Map<String, Object> variables = toVariables(process, "Customer;Qty;Due", "customer;quantity;due");
        assertEquals("ACME", variables.get("customer"));
        assertEquals(3L, variables.get("quantity"));
        assertEquals(new LocalDate(2024, 5, 1), variables.get("due"));
    }

    @Test
    void theLastDocumentWinsAndEmptyTextOrAMissingIndexKeepsTheVariable() throws Exception {
        // Both start as keep so an untouched variable can be told from a cleared one.
        String process = Platform.startProcess("result=keep", "number=keep");
        String activity = Platform.openActivity(process);
        Archive.add(invoices, "a.pdf", process, activity, Map.of(Archive.index(invoices, "Customer"), "first"));
        // Both documents have a Customer index, and the later one with last is expected to win;
        // its Note is empty text, which leaves result at keep.
        Archive.add(others, "o.pdf", process, activity, Map.of(Archive.index(others, "Customer"), "last",
                Archive.index(others, "Note"), ""));
        // Neither document has a Qty value, and the second class has no Qty index at all, so
        // number keeps keep.
        Map<String, Object> variables = toVariables(process, "Customer;Note;Qty", "customer;result;number");
        assertEquals("last", variables.get("customer"));
        assertEquals("keep", variables.get("result"));
        assertEquals("keep", variables.get("number"));
    }

    @Test
    void withoutDocumentsNothingChanges() throws Exception {
        // With no documents on the process, customer stays as it was.
        assertEquals("keep", toVariables(Platform.startProcess("customer=keep"), "Customer", "customer").get("customer"));
    }

    /** The index values of the class's documents in the process, one "file:value;value" each. */
    private static List<String> indexes(long documentClass, String process, long... indexIds) {
        // One coalesce term per index id, joined by SQL concatenation of ';' so a null index reads
        // as '-': ids 5 and 6 give coalesce(i.idx0005::text, '-') || ';' ||
        // coalesce(i.idx0006::text, '-').
        StringBuilder values = new StringBuilder();
        for (long id : indexIds) {
            values.append(values.length() == 0 ? "" : " || ';' || ").append("coalesce(i.idx000").append(id).append("::text, '-')");
        }
        // Table and column names come from long ids while the process id is bound; ordering by
        // file name fixes the list order for the assertions.
        return Platform.db().queryForList("SELECT f.filename || ':' || " + values + " FROM pm_idx000" + documentClass
                + " i JOIN pm_files f ON f.id = i.fileid JOIN pm_process_documents l ON l.fileid = f.id WHERE l.processid = ? "
                + "ORDER BY f.filename", String.class, process);
    }

    /**
     * The same component is run as an application and as a variable setter, and both must give the
     * same result.
     */
    @ParameterizedTest
    @EnumSource(value = Kind.class, names = {"APPLICATION", "VARIABLE_SETTER"})
    void variablesGoIntoTheIndexesOfEveryDocumentOfTheClass(Kind kind) throws Exception {
        String process = Platform.startProcess("customer=ACME", "quantity=3");
        long customer = Archive.index(invoices, "Customer");
        long qty = Archive.index(invoices, "Qty");
        // Documents linked to the process with no activity: a.pdf without index values, b.pdf with
        // an old Customer, o.pdf in the other class.
        Archive.add(invoices, "a.pdf", process, null, Map.of());
        Archive.add(invoices, "b.pdf", process, null, Map.of(customer, "old"));
        Archive.add(others, "o.pdf", process, null, Map.of(Archive.index(others, "Customer"), "other"));

        // Parallel lists pair customer with Customer and quantity with Qty; the third pair, an id
        // outside the class and a variable the process lacks, must not disturb the others.
        Platform.run(kind, FROM_VARIABLES, process, "docClass=" + invoices, "indexes=" + customer + ";" + qty + ";999999999",
                "variables=customer;quantity;result");

        // Both invoice documents get ACME;3 whatever they held before, while the other class keeps
        // other.
        assertEquals(List.of("a.pdf:ACME;3", "b.pdf:ACME;3"), indexes(invoices, process, customer, qty));
        assertEquals(List.of("o.pdf:other"), indexes(others, process, Archive.index(others, "Customer")));
    }

    @Test
    void aDocumentClassThatIsNoNumberFails() throws Exception {
        String process = Platform.startProcess("customer=ACME");
        Archive.add(invoices, "a.pdf", process, null, Map.of());
        // docClass must be the numeric id; a class name makes parsing fail with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Platform.run(Kind.APPLICATION, FROM_VARIABLES, process,
                "docClass=pre_si_invoice", "indexes=" + Archive.index(invoices, "Customer"), "variables=customer"));
    }
}

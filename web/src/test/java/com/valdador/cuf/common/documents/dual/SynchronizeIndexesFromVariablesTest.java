/*
 * Checks synchro-indexes-from-variables, which writes process variable values into index columns
 * of every document of one class in the process. Here the indexes parameter lists index ids, not
 * names, paired by position with variable names. The class-wide setup builds an invoice class with
 * text, LONG and DATE indexes and an other class with one text index; indexes reads the stored
 * values back for comparison.
 */
package com.valdador.cuf.common.documents.dual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SynchronizeIndexesFromVariablesTest {

    private static long invoices;
    private static long others;

    @BeforeAll
    static void classes() throws Exception {
        Platform.harness();
        Archive.drop("doc_sv_");
        invoices = Archive.documentClass("doc_sv_invoice", "Customer", "Qty:LONG", "Due:DATE");
        others = Archive.documentClass("doc_sv_other", "Customer");
    }

    /** The index values of the class's documents in the process, one "file:value;value;..." each. */
    private static List<String> indexes(long documentClass, String process, String... columns) {
        StringBuilder values = new StringBuilder();
        for (String column : columns) {
            // Each id becomes a nullable column cast to text with "-" for null, joined by ';' in
            // SQL: ids 12 and 13 give "coalesce(i.idx00012::text, '-') || ';' ||
            // coalesce(i.idx00013::text, '-')".
            values.append(values.length() == 0 ? "" : " || ';' || ").append("coalesce(i.idx000").append(column).append("::text, '-')");
        }
        return Platform.db().queryForList("SELECT f.filename || ':' || " + values + " FROM pm_idx000" + documentClass
                + " i JOIN pm_files f ON f.id = i.fileid JOIN pm_process_documents l ON l.fileid = f.id WHERE l.processid = ? "
                + "ORDER BY f.filename", String.class, process);
    }

    @ParameterizedTest
    @EnumSource(value = Kind.class, names = {"APPLICATION", "VARIABLE_SETTER"})
    void writesTheVariablesIntoEveryDocumentOfTheClass(Kind kind) throws Exception {
        // All three variables hold text; the LONG and DATE columns are expected to read back as 3
        // and 2024-05-01.
        String process = Platform.startProcess("customer=ACME", "quantity=3", "due=2024-05-01");
        Archive.add(invoices, "a.pdf", process, null, Map.of());
        // Its old Customer value is expected to be overwritten like the empty one of a.pdf.
        Archive.add(invoices, "b.pdf", process, null, Map.of(Archive.index(invoices, "Customer"), "old"));
        Archive.add(others, "o.pdf", process, null, Map.of(Archive.index(others, "Customer"), "other"));
        String customer = Long.toString(Archive.index(invoices, "Customer"));
        String qty = Long.toString(Archive.index(invoices, "Qty"));
        String due = Long.toString(Archive.index(invoices, "Due"));

        Platform.run(kind, "synchro-indexes-from-variables", process, "docClass=" + invoices,
                "indexes=" + customer + ";" + qty + ";" + due, "variables=customer;quantity;due");

        assertEquals(List.of("a.pdf:ACME;3;2024-05-01", "b.pdf:ACME;3;2024-05-01"), indexes(invoices, process, customer, qty, due));
        // The other class's document keeps its value.
        assertEquals(List.of("o.pdf:other"), indexes(others, process, Long.toString(Archive.index(others, "Customer"))));
    }

    @Test
    void anIndexTheClassLacksIsSkippedAndTheOthersAreSaved() throws Exception {
        String process = Platform.startProcess("customer=ACME", "quantity=3");
        Archive.add(invoices, "a.pdf", process, null, Map.of());
        String customer = Long.toString(Archive.index(invoices, "Customer"));

        // The first id belongs to the other class, so its pair with quantity is skipped while
        // customer is still written.
        Platform.run(Kind.APPLICATION, "synchro-indexes-from-variables", process, "docClass=" + invoices,
                "indexes=" + Archive.index(others, "Customer") + ";" + customer, "variables=quantity;customer");

        assertEquals(List.of("a.pdf:ACME"), indexes(invoices, process, customer));
    }
}

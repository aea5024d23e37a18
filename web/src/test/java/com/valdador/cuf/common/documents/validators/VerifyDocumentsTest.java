/*
 * Checks the verify-documents validator: it counts a process's documents per class, compares each
 * count with a required number through an operator, joins the conditions with AND or OR, and
 * reports failures as a Polish HTML list, or as a confirmation when asked, and its settings form.
 * Conditions come from parallel ';' lists, so the i-th class, count, operator and file-name
 * expression make condition i. verify passes the six list parameters in a fixed order and appends
 * any extras; item builds one expected list entry.
 */
package com.valdador.cuf.common.documents.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.form.FormState;
import com.valdador.pwfl.workflow.form.validator.error.Confirmation;
import com.valdador.pwfl.workflow.form.validator.error.ConfirmationMessageType;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VerifyDocumentsTest {

    private static long invoice;
    private static long order;

    @BeforeAll
    static void classes() throws Exception {
        Platform.harness();
        Archive.drop("doc_vd_");
        invoice = Archive.documentClass("doc_vd_invoice");
        order = Archive.documentClass("doc_vd_order");
    }

    private static Invocation verify(String process, String mode, String classes, String counts, String operators,
            String fileNames, String conditionalOperator, String... more) throws Exception {
        // Six fixed parameters, then the extras in the given order.
        String[] parameters = new String[6 + more.length];
        parameters[0] = "verificationMode=" + mode;
        parameters[1] = "documentClassName=" + classes;
        parameters[2] = "documentCount=" + counts;
        parameters[3] = "conditionType=" + operators;
        parameters[4] = "fileNameRegExp=" + fileNames;
        parameters[5] = "conditionalOperator=" + conditionalOperator;
        System.arraycopy(more, 0, parameters, 6, more.length);
        return Platform.run(Kind.VALIDATOR, "verify-documents", process, parameters);
    }

    private static String item(String documentClass, String operator, int required, String suffix, int current) {
        // The noun follows the required count as the tests use it: 1 gives "dokument", 2
        // "dokumenty", 0 and 5 "dokumentów"; ">=" reads "co najmniej", "=" "dokładnie", ">"
        // "więcej niż".
        return "<li>- <b>" + documentClass + "</b> &ndash; " + operator + " " + required + " " + suffix + " (obecnie: " + current + ")</li>";
    }

    @Test
    void listsEveryFailedConditionWithTheCountFound() throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoice, "a.pdf", process, null, Map.of());

        // invoice ">= 2" finds 1 and order "= 1" finds 0, so both fail; ";" gives two empty
        // file-name expressions.
        Invocation failed = verify(process, "process", "doc_vd_invoice;doc_vd_order", "2;1", ">=;=", ";", "AND");
        assertEquals(List.of("<p>Muszą być spełnione wszystkie warunki:</p><ul>"
                + item("doc_vd_invoice", "co najmniej", 2, "dokumenty", 1)
                + item("doc_vd_order", "dokładnie", 1, "dokument", 0) + "</ul>"), failed.getErrors().getErrors());

        // 1 >= 1 and 0 = 0 both hold.
        assertTrue(verify(process, "process", "doc_vd_invoice;doc_vd_order", "1;0", ">=;=", ";", "AND").getErrors().isEmpty());
    }

    @Test
    void modesCountTheProcessTheStageOrTheActivity() throws Exception {
        String process = Platform.startProcess();
        String activity = Platform.openActivity(process);
        // A completed activity inserted directly, so a document can belong to another activity of
        // the same process.
        Platform.db().update("INSERT INTO activities (id, processid, activitydefinitionid, name, state, activated) "
                + "VALUES (?, ?, 'register', 'Register', 'closed.completed', 0)", process + "_doc_earlier", process);
        Archive.add(invoice, "process.pdf", process, null, Map.of());
        Archive.add(invoice, "earlier.pdf", process, process + "_doc_earlier", Map.of());
        Archive.add(invoice, "here.pdf", process, activity, Map.of());
        Archive.newVersion(Archive.add(invoice, "versioned.pdf", process, activity, Map.of()), "second", Map.of());

        // "= 0" always fails here, so the failure message reveals the count each mode found: 4, 3
        // and 2.
        for (Object[] modeAndCount : new Object[][] {{"process", 4}, {"stage", 3}, {"activity", 2}}) {
            Invocation result = verify(process, (String) modeAndCount[0], "doc_vd_invoice", "0", "=", ".*", "AND");
            assertEquals(List.of("<p>Muszą być spełnione wszystkie warunki:</p><ul>"
                    + item("doc_vd_invoice", "dokładnie", 0, "dokumentów", (Integer) modeAndCount[1]) + "</ul>"),
                    result.getErrors().getErrors(), (String) modeAndCount[0]);
        }
    }

    @Test
    void orPassesOnAnyMetConditionElseListsThemAll() throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoice, "a.pdf", process, null, Map.of());

        // order fails but invoice passes, which is enough for OR.
        assertTrue(verify(process, "process", "doc_vd_order;doc_vd_invoice", "1;1", ">=;>=", ";", "OR").getErrors().isEmpty());

        // order 0 >= 1 and invoice 1 > 5 both fail, so both are listed under the OR heading.
        Invocation failed = verify(process, "process", "doc_vd_order;doc_vd_invoice", "1;5", ">=;>", ";", "OR");
        assertEquals(List.of("<p>Musi być spełniony co najmniej jeden z warunków:</p><ul>"
                + item("doc_vd_order", "co najmniej", 1, "dokument", 0)
                + item("doc_vd_invoice", "więcej niż", 5, "dokumentów", 1) + "</ul>"), failed.getErrors().getErrors());
    }

    @Test
    void fileNameExpressionMustMatchTheWholeName() throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoice, "scan.pdf", process, null, Map.of());

        // "scan" must match the whole name, so scan.pdf is not found.
        Invocation part = verify(process, "process", "doc_vd_invoice", "1", ">=", "scan", "AND");
        assertEquals(List.of("<p>Muszą być spełnione wszystkie warunki:</p><ul>"
                + item("doc_vd_invoice", "co najmniej", 1, "dokument", 0) + "</ul>"), part.getErrors().getErrors());
        assertTrue(verify(process, "process", "doc_vd_invoice", "1", ">=", "scan\\.pdf", "AND").getErrors().isEmpty());
    }

    @Test
    void fileNameExpressionsMayBeLeftOut() throws Exception {
        String process = Platform.startProcess();
        Archive.add(invoice, "a.pdf", process, null, Map.of());
        for (String operator : new String[] {"AND", "OR"}) {
            // No fileNameRegExp parameter at all.
            assertTrue(Platform.run(Kind.VALIDATOR, "verify-documents", process, "verificationMode=process",
                    "documentClassName=doc_vd_invoice", "documentCount=1", "conditionType=>=", "conditionalOperator=" + operator)
                    .getErrors().isEmpty(), operator);
        }
    }

    @Test
    void confirmationAsksWithTheGeneratedListAndACustomMessageReplacesIt() throws Exception {
        String process = Platform.startProcess();

        // invoice "> 1" fails with no documents; with confirmation the list becomes the question
        // text instead of an error.
        Invocation confirm = verify(process, "process", "doc_vd_invoice", "1", ">", ".*", "AND", "confirmation=true",
                "acceptButtonName=Go on", "cancelButtonName=Back", "messageIconType=WARNING");
        assertTrue(confirm.getErrors().getErrors().isEmpty());
        Confirmation confirmation = confirm.getErrors().getConfirmations().get(0);
        assertEquals("<p>Muszą być spełnione wszystkie warunki:</p><ul>" + item("doc_vd_invoice", "więcej niż", 1, "dokument", 0)
                + "</ul> Czy mimo to chcesz kontynuować?", confirmation.getMessage());
        // Title "Uwaga" is the default when no window title is given.
        assertEquals("Uwaga", confirmation.getTitle());
        assertEquals("Go on", confirmation.getYesText());
        assertEquals("Back", confirmation.getNoText());
        assertEquals(ConfirmationMessageType.WARNING, confirmation.getMessageType());

        // 0 != 0 fails; the custom message and title replace the generated ones and, with no icon
        // given, the type is QUESTION.
        Invocation custom = verify(process, "process", "doc_vd_invoice", "0", "!=", ".*", "AND", "confirmation=true",
                "message=Attach the invoice", "messageWindowTitle=Invoice");
        assertEquals("Attach the invoice", custom.getErrors().getConfirmations().get(0).getMessage());
        assertEquals("Invoice", custom.getErrors().getConfirmations().get(0).getTitle());
        assertEquals(ConfirmationMessageType.QUESTION, custom.getErrors().getConfirmations().get(0).getMessageType());
    }

    @Test
    void wrongSettingsFailTheValidation() throws Exception {
        String process = Platform.startProcess();
        // Values are matched exactly: "task", "=>" and lowercase "and" are each rejected with
        // their message.
        assertEquals("Nieznany tryb weryfikacji; dozwolone: process, activity, stage.", assertThrows(IllegalArgumentException.class,
                () -> verify(process, "task", "doc_vd_invoice", "1", ">=", ".*", "AND")).getMessage());
        assertEquals("Nieznany operator warunku; dozwolone: =, !=, <, <=, >, >=.", assertThrows(IllegalArgumentException.class,
                () -> verify(process, "process", "doc_vd_invoice", "1", "=>", ".*", "AND")).getMessage());
        assertEquals("Nieznany operator łączenia warunków; dozwolone: AND, OR.", assertThrows(IllegalArgumentException.class,
                () -> verify(process, "process", "doc_vd_invoice", "1", ">=", ".*", "and")).getMessage());
        // An unknown class fails with a RuntimeException naming it.
        assertEquals("Nie znaleziono klasy dokumentów o nazwie: doc_vd_none", assertThrows(RuntimeException.class,
                () -> verify(process, "process", "doc_vd_none", "1", ">=", ".*", "AND")).getMessage());
    }

    @Test
    void settingsFormShowsTheWindowSettingsWithConfirmationFillsTheFileNamesAndTellsOfWrongConditions() throws Exception {
        // The form state is JSON with single quotes, fed to the component's form with the
        // "change:confirmation" event.
        FormState form = Platform.form("{'variables':{'verificationMode':'Process','documentClassName':['doc_a','doc_b'],"
                + "'documentCount':[1,''],'conditionType':['>=','=>'],'fileNameRegExp':['.*'],'conditionalOperator':'AND',"
                + "'confirmation':false,'messageWindowTitle':'','messageIconType':''}}", "verify-documents", "change:confirmation");
        // Double quotes are swapped for single ones so the expectations read like the input.
        assertEquals("['messageWindowTitle','messageIconType']", form.getRoot().get("hidden").toString().replace('"', '\''));
        // One expression for two classes is padded with '' to the length of the class list.
        assertEquals("['.*','']", form.json("fileNameRegExp").replace('"', '\''));
        // The empty count and the "=>" operator each give one message.
        assertEquals(List.of("Liczba dokumentów musi być liczbą całkowitą", "Warunek: =, !=, <, <=, >, >="), List.of(form.messages()));
    }
}

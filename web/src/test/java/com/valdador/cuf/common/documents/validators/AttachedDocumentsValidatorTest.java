/*
 * Checks attached-doc-from-class-validator, which passes when the process holds a document of one
 * of the named classes and otherwise returns the alert as an error or, with confirmation, as a
 * question. The class-wide setup creates invoice, order and contract classes, the last never given
 * a document, and they are dropped after all tests. validate runs the validator with a ';' list of
 * class names and returns its errors.
 */
package com.valdador.cuf.common.documents.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttachedDocumentsValidatorTest {

    private static long invoice;
    private static long order;

    @BeforeAll
    static void classes() throws Exception {
        Platform.harness();
        Archive.drop("common_ad_");
        invoice = Archive.documentClass("common_ad_invoice");
        order = Archive.documentClass("common_ad_order");
        Archive.documentClass("common_ad_contract");
    }

    @AfterAll
    static void clean() {
        Archive.drop("common_ad_");
    }

    private static ValidationErrors validate(String process, String classes, boolean attachedHere, boolean confirmation)
            throws Exception {
        // The alert text is fixed, so every failure compares against it.
        return Platform.run(Kind.VALIDATOR, "attached-doc-from-class-validator", process, "docClasses=" + classes,
                "attachedHere=" + attachedHere, "alert=Attach the invoice", "confirmation=" + confirmation).getErrors();
    }

    @Test
    void aDocumentOfOneOfTheClassesPassesElseTheAlertOrTheQuestion() throws Exception {
        String process = Platform.startProcess();
        Archive.add(order, "order.pdf", process, null, Map.of());
        assertTrue(validate(process, "common_ad_invoice;common_ad_order", false, false).isEmpty());
        // Neither invoice nor the document-less contract class is present.
        assertEquals(List.of("Attach the invoice"), validate(process, "common_ad_invoice;common_ad_contract", false, false).getErrors());
        ValidationErrors asked = validate(process, "common_ad_invoice", false, true);
        // With confirmation the failure yields no error, only a question carrying the alert.
        assertTrue(asked.getErrors().isEmpty());
        assertEquals("Attach the invoice", asked.getConfirmations().get(0).getMessage());
    }

    @Test
    void attachedHereNeedsADocumentAddedInThisActivity() throws Exception {
        String process = Platform.startProcess();
        // Added with no activity, so it does not count for attachedHere.
        Archive.add(invoice, "earlier.pdf", process, null, Map.of());
        assertEquals(List.of("Attach the invoice"), validate(process, "common_ad_invoice", true, false).getErrors());
        // openActivity's id ties this document to the current activity, which attachedHere
        // requires.
        Archive.add(invoice, "here.pdf", process, Platform.openActivity(process), Map.of());
        assertTrue(validate(process, "common_ad_invoice", true, false).isEmpty());
    }

    @Test
    void withoutClassesAnyDocumentCountsAndAnUnknownClassIsReported() throws Exception {
        String process = Platform.startProcess();
        // With an empty class list any document counts; there is none yet.
        assertEquals(List.of("Attach the invoice"), validate(process, "", false, false).getErrors());
        Archive.add(order, "order.pdf", process, null, Map.of());
        assertTrue(validate(process, "", false, false).isEmpty());
        // An unknown name yields an error of the message key joined directly to the name, instead
        // of the alert, though an order document exists.
        assertEquals(List.of("errors.docclassname_not_foundcommon_ad_none"), validate(process, "common_ad_order;common_ad_none", false, false)
                .getErrors());
    }
}

/*
 * Starts processes with chosen customer and number values and runs the uniqueness validator on one
 * of them. A match in another process must give the alert built from that process's executor and
 * last activity. Customer values carry a per-run prefix, so processes kept from earlier runs do
 * not match. Tests cover both directions of a duplicate, the ALL, OPENED and CLOSED filters,
 * confirmation mode and an invalid filter.
 */
package com.valdador.precomponents.common.general.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * "pre-processdoc-uniqueness-validator": another "orders" process with the same values of the
 * chosen variables is an error or a confirmation; the alert function sees the duplicate's
 * executor and last activity (context variables).
 */
class ValidateUniquenessTest {

    /** Customer names of this run (the processes of earlier runs stay in the database). */
    private static final String RUN = "pre_uq_" + System.currentTimeMillis() + "_";

    /**
     * Alert expression joining the context variables #executor and #activityDefId of the duplicate
     * found.
     */
    private static final String ALERT = "alert='Duplikat: ' + #executor + ' / ' + #activityDefId";

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
    }

    /**
     * Returns the ValidationErrors of one run; type is the process-state filter.
     */
    private static ValidationErrors validate(String process, String variables, boolean confirmation, String type) throws Exception {
        return Platform.run(Kind.VALIDATOR, "pre-processdoc-uniqueness-validator", process, "variables=" + variables,
                "confirmation=" + confirmation, ALERT, "processesType=" + type).getErrors();
    }

    @Test
    void anotherProcessWithTheSameValuesIsADuplicate() throws Exception {
        String first = Platform.startProcess("customer=" + RUN + "a", "number=7");
        String second = Platform.startProcess("customer=" + RUN + "a", "number=7");
        // The duplicate is found from either process, with executor admin and activity Register in
        // the alert.
        assertEquals(List.of("Duplikat: admin / Register"), validate(second, "customer;number", false, "ALL").getErrors());
        assertEquals(List.of("Duplikat: admin / Register"), validate(first, "customer;number", false, "ALL").getErrors());
        // Number 8 differs from 7, so there is no duplicate.
        assertTrue(validate(Platform.startProcess("customer=" + RUN + "a", "number=8"), "customer;number", false, "ALL").isEmpty());
    }

    @Test
    void theProcessStateChosenAndTheConfirmationAreHonoured() throws Exception {
        String closed = Platform.startProcess("customer=" + RUN + "b");
        // Two accepts take the first process to its end, so it counts as closed.
        Platform.harness().accept(closed, Platform.openActivity(closed), Map.of(), "admin");
        Platform.harness().accept(closed, Platform.openActivity(closed), Map.of(), "admin");
        String process = Platform.startProcess("customer=" + RUN + "b");
        // The closed duplicate gives an empty executor and End as last activity; OPENED ignores
        // it.
        assertEquals(List.of("Duplikat:  / End"), validate(process, "customer", false, "CLOSED").getErrors());
        assertTrue(validate(process, "customer", false, "OPENED").isEmpty());
        // A third, open process with the same customer is an OPENED match, reported as a
        // confirmation when confirmation is true.
        Platform.startProcess("customer=" + RUN + "b");
        ValidationErrors opened = validate(process, "customer", true, "OPENED");
        assertEquals(List.of(), opened.getErrors());
        assertEquals("Duplikat: admin / Register", opened.getConfirmations().get(0).getMessage());
    }

    @Test
    void anUnknownProcessStateIsReportedAsAnError() throws Exception {
        Platform.startProcess("customer=" + RUN + "c");
        String process = Platform.startProcess("customer=" + RUN + "c");
        // OPEN is not one of ALL, OPENED and CLOSED; the test expects an error naming it, not an
        // exception.
        assertEquals(List.of("Zły typ procesu. Należy wybrać z ALL/OPENED/CLOSED, a wybrano: OPEN"),
                validate(process, "customer", false, "OPEN").getErrors());
    }
}

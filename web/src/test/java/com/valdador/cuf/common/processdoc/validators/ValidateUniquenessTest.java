/*
 * Exercises the uniqueness validator through Platform.run. Each test starts several processes that
 * share one fresh customer value, then validates one of them. It checks whether another process of
 * the same definition with equal customer and amount is reported, either as an error or as a
 * confirmation. The validate helper fixes the shared parameters and appends whatever a test adds.
 */
package com.valdador.cuf.common.processdoc.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidateUniquenessTest {

    /** A customer no earlier run has used, so only this test's processes share it. */
    private static String customer() {
        return "common_u" + System.nanoTime();
    }

    private static ValidationErrors validate(String process, boolean confirmation, String... more) throws Exception {
        // The three fixed entries come first. The System.arraycopy on the next lines copies the
        // extra ones after them, in the order given.
        String[] parameters = new String[3 + more.length];
        // Both variables, separated by ';', are compared, so a process with the same customer but
        // a different amount does not match.
        parameters[0] = "variables=customer;amount";
        // With false the message comes back among getErrors(); with true it comes back as a
        // confirmation, as the first test checks.
        parameters[1] = "confirmation=" + confirmation;
        parameters[2] = "alert=Already registered";
        System.arraycopy(more, 0, parameters, 3, more.length);
        return Platform.run(Kind.VALIDATOR, "processdoc-uniqueness-validator", process, parameters).getErrors();
    }

    @Test
    void anotherProcessOfTheDefinitionWithTheSameValuesIsADuplicate() throws Exception {
        String customer = customer();
        // This cancelled process still counts as a duplicate, because no discriminating setting is
        // passed here.
        CommonProcesses.start("common_faktury", "customer=" + customer, "amount=5", "result=cancelled");
        // This process has a different definition. The process validated on the last line of this
        // test has amount 7 and is not flagged, which shows that other definitions are not
        // compared.
        CommonProcesses.start("common_pisma", "customer=" + customer, "amount=7");
        String process = CommonProcesses.start("common_faktury", "customer=" + customer, "amount=5");
        assertEquals(List.of("Already registered"), validate(process, false).getErrors());
        assertEquals("Already registered", validate(process, true).getConfirmations().get(0).getMessage());
        assertTrue(validate(CommonProcesses.start("common_faktury", "customer=" + customer, "amount=7"), false).isEmpty());
    }

    @Test
    void processesWithADiscriminatingValueDoNotCount() throws Exception {
        String customer = customer();
        CommonProcesses.start("common_faktury", "customer=" + customer, "amount=5", "result=cancelled");
        CommonProcesses.start("common_faktury", "customer=" + customer, "amount=5", "result=rejected");
        String process = CommonProcesses.start("common_faktury", "customer=" + customer, "amount=5");
        // Excluding both result values leaves no other matching process. Excluding only cancelled
        // leaves the rejected one, so the next assertion expects the error.
        assertTrue(validate(process, false, "discriminatingVar=result", "discriminatingValues=cancelled;rejected").isEmpty());
        assertEquals(List.of("Already registered"), validate(process, false, "discriminatingVar=result",
                "discriminatingValues=cancelled").getErrors());
    }
}

/*
 * Runs two form-action scripts on JSON form states through Platform.formOn and Platform.form and
 * inspects the resulting FormState: one sets variables from a values list when its button is
 * clicked, the other opens table cells for editing on rows where a condition holds.
 */
package com.valdador.precomponents.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;

import org.junit.jupiter.api.Test;

/** The scripts of 013's own form actions: set-variables-new and pre-edition-variables. */
class PrecomponentsFormActionsTest {

    @Test
    void setVariablesNewSetsTypedValuesOnItsButtonAndRefusesUnequalLists() throws Exception {
        String state = "{'variables':{'a':null,'b':'kept','n':null,'src':'x'},'buttons':['go']}";
        // Values go by position: #src copies variable src, so a becomes "x", and 12 is written to
        // n as a JSON number.
        FormState form = Platform.formOn(state, "set-variables-new", "click:go", "go", "variables=a;n;b", "values=#src;12;true",
                "noInit=true");
        assertEquals("\"x\"", form.json("a"));
        assertEquals("12", form.json("n"));
        assertEquals("\"kept\"", form.json("b"));
        // Two variables with one value: a stays null and the message names both counts.
        FormState wrong = Platform.formOn(state, "set-variables-new", "click:go", "go", "variables=a;n", "values=1");
        assertEquals("null", wrong.json("a"));
        assertTrue(wrong.messages()[0].contains("(2)") && wrong.messages()[0].contains("(1)"), wrong.messages()[0]);
    }

    @Test
    void preEditionVariablesOpensTheRowsWhereTheConditionHolds() throws Exception {
        String state = "{'tables':{'t':['qty','price']},'variables':{'qty':[1,5,2],'price':[1.0,2.0,3.0]}}";
        // The condition is evaluated per row through #currentRow; qty 1, 5, 2 makes rows 1 and 2
        // editable and row 0 not.
        FormState form = Platform.form(state, "pre-edition-variables", "load", "variables=price", "enableEdit=true",
                "contextCondition=#qty[#currentRow] > 1");
        assertFalse(form.isEditable("price", 0));
        assertTrue(form.isEditable("price", 1));
        assertTrue(form.isEditable("price", 2));
    }
}

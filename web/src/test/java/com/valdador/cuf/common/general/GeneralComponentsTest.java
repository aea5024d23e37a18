/*
 * Runs the general application components and functions against a started platform, using real
 * processes, the database and an HTTP route. Each test starts a process or reads one, runs a
 * component with text parameters through Platform, and checks the process variables, database rows
 * or returned text. The sequence tests share the pm_sequences table. Their names all begin with
 * t_seq so that start() can clear them, and counting begins at 1 on each run.
 */
package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeneralComponentsTest {

    /**
     * Last two digits of the current year, for example "24" for 2024, matching what the [R2]
     * format part yields.
     */
    private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
        // Removes sequences left by earlier runs so that the first number asked for in each test
        // is 1.
        Platform.db().update("DELETE FROM pm_sequences WHERE name LIKE 't_seq%'");
    }

    @Test
    void sequencedNumberFollowsTheFormatAndCountsUp() throws Exception {
        String process = Platform.startProcess();
        // The sequence name contains a space and special-character replacement is on.
        Platform.run(Kind.APPLICATION, "com.valdador.cuf.common.general.application.SetSequencedNo", process,
                "format=[N4]/[R2]", "sequenceName=t_seq a", "targetVariable=number", "commentError=false", "specialCharacters=true");
        // [N4] gives the counter zero-padded to four digits and [R2] the two-digit year, so the
        // first call yields "0001/" plus YEAR.
        assertEquals("0001/" + YEAR, Platform.variables(process).get("number"));
        // The format changes, but the sequence keeps counting: the next value 2 comes out padded
        // to three digits.
        Platform.run(Kind.APPLICATION, "com.valdador.cuf.common.general.applications.SetSequencedNo", process,
                "format=INV-[N3]", "sequenceName=t_seq_a", "targetVariable=number", "commentError=false", "specialCharacters=false");
        assertEquals("INV-002", Platform.variables(process).get("number"), "the special characters became '_': one sequence");
    }

    @Test
    void sequencedNumberErrorIsRethrownWithoutComment() throws Exception {
        String process = Platform.startProcess();
        // An open activity is needed so that the comment count below has an activity to look at.
        String activity = Platform.openActivity(process);
        // no sequence name with special characters on: the format names the sequence
        Platform.run(Kind.APPLICATION, "com.valdador.cuf.common.general.application.SetSequencedNo", process,
                "format=t_seq_f[N2]", "targetVariable=number", "commentError=false", "specialCharacters=true");
        assertEquals("t_seq_f01", Platform.variables(process).get("number"));
        // a width of 0 digits cannot be formatted
        assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION,
                "com.valdador.cuf.common.general.application.SetSequencedNo", process,
                "format=[N0]", "sequenceName=t_seq_b", "targetVariable=number", "commentError=false", "specialCharacters=true"));
        // With commentError=false the failure leaves no comment on the activity.
        assertEquals(0, Platform.db().queryForObject("SELECT COUNT(*) FROM pm_comments WHERE activityid = ?", Integer.class, activity));
    }

    @Test
    void sequenceRouteGivesTheNextNumber() throws Exception {
        // Both calls share a sequence name that start() clears, so they get 1 and then 2 in [N4]
        // form.
        assertEquals("0001", Platform.http("GET", "/api/sequence/number", "numberFormat=[N4]", "sequenceName=t_seq_route").getContentAsString());
        assertEquals("0002", Platform.http("GET", "/api/sequence/number", "numberFormat=[N4]", "sequenceName=t_seq_route").getContentAsString());
    }

    @Test
    void variablesSetterConvertsTextToEachType() throws Exception {
        String process = Platform.startProcess();
        // Values and target variables are paired by position on ";". Each text is converted to its
        // variable's type: 7 becomes a Long, 2.5 a Double, 1 true, the ISO text a LocalDate. "a#b"
        // stays text.
        Platform.run(Kind.APPLICATION, "variablesSetter-auto-task", process,
                "initializationValues=7;2.5;1;2024-03-01;a#b", "outputVariables=quantity;amount;approved;due;customer");
        Map<String, Object> variables = Platform.variables(process);
        assertEquals(7L, variables.get("quantity"));
        assertEquals(2.5, variables.get("amount"));
        assertEquals(true, variables.get("approved"));
        assertEquals(new LocalDate(2024, 3, 1), variables.get("due"));
        assertEquals("a#b", variables.get("customer"));
    }

    @Test
    void variablesSetterSplitsArrayValuesAndClearsOnNull() throws Exception {
        // The process begins with customer and codes set, so the null and empty values below can
        // be seen clearing them.
        String process = CommonProcesses.start("common_faktury", "customer=old", "codes=x");
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Each array item is one variable's value, and ";" inside an item splits it into array
        // elements. The empty item gives an empty array for codes, the date-time text a
        // LocalDateTime, and the null clears customer.
        parameters.put("initializationValues", new String[] {"1.5;2", "3;4", "2024-05-01;2024-05-03", "", "2024-03-01 13:04:00", null});
        parameters.put("outputVariables", "debit;counts;days;codes;stamp;customer");
        // Called through ComponentInvoker with a map so that one parameter can be an array holding
        // a null.
        SpringContext.getBean(ComponentInvoker.class).invoke(Kind.APPLICATION, "variablesSetter-auto-task",
                new Invocation(process, Platform.openActivity(process), parameters));
        Map<String, Object> variables = Platform.variables(process);
        assertArrayEquals(new Double[] {1.5, 2.0}, (Object[]) variables.get("debit"));
        assertArrayEquals(new Long[] {3L, 4L}, (Object[]) variables.get("counts"));
        assertArrayEquals(new LocalDate[] {new LocalDate(2024, 5, 1), new LocalDate(2024, 5, 3)}, (Object[]) variables.get("days"));
        assertArrayEquals(new String[0], (Object[]) variables.get("codes"));
        assertEquals(new LocalDateTime(2024, 3, 1, 13, 4), variables.get("stamp"));
        assertNull(variables.get("customer"));
    }

    @Test
    void setColumnChangesTheRowsWhereTheConditionHolds() throws Exception {
        // prices starts as 1.5, 20 and 3.
        String process = Platform.startProcess("prices=1.5;20;3");
        // Only rows below 10 are doubled: 1.5 becomes 3.0, 3 becomes 6.0, and 20 stays.
        Platform.run(Kind.APPLICATION, "set-row-dual", process,
                "value=#prices[#currentRow] * 2", "column=prices", "condition=#prices[#currentRow] < 10", "commentError=false");
        assertArrayEquals(new Double[] {3.0, 20.0, 6.0}, (Double[]) Platform.variables(process).get("prices"));
        // Text cannot go into the float column. Without a condition every row is tried, and the
        // error is rethrown because commentError is false.
        RuntimeException wrong = assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, "set-row-dual", process,
                "value='x'", "column=prices", "commentError=false"));
        assertTrue(wrong.getMessage().contains("invalid type"), wrong.getMessage());
    }

    @Test
    void groupByAggregatesTheRowsOfEachGroup() throws Exception {
        String process = Platform.startProcess("items=a;b;a", "prices=1;2;3.5");
        // Groups by items and sums prices: a gets 1 + 3.5 = 4.5 and b gets 2.
        Object json = Platform.harness().function(
                "groupBy({'GROUPINGVAL', 'SUM'}, variables('items', 'prices'), ',', '2', variables('items'))", process);
        assertTrue(json.toString().contains("{\"items\":\"a\",\"prices\":4.5}"), json.toString());
        assertTrue(json.toString().contains("{\"items\":\"b\",\"prices\":2}"), json.toString());
    }

    @Test
    void groupByKeepsApartGroupsOfEqualHashCodes() throws Exception {
        // "Aa" and "BB" have the same hash code
        String process = Platform.startProcess("items=Aa;BB", "prices=1;2");
        Object json = Platform.harness().function(
                "groupBy({'GROUPINGVAL', 'SUM'}, variables('items', 'prices'), ',', '2', variables('items'))", process);
        // BB must keep its own sum of 2 and not merge with Aa.
        assertTrue(json.toString().contains("{\"items\":\"BB\",\"prices\":2}"), json.toString());
    }

    @Test
    void stringFunctionsAreCalledByName() throws Exception {
        String process = Platform.startProcess("customer=acme");
        // capitalize turns acme into Acme, and the empty item is left out of the join, giving
        // "Acme / 2".
        assertEquals("Acme / 2", Platform.harness().function("join({capitalize(#customer), '', '2'}, ' / ')", process));
    }
}

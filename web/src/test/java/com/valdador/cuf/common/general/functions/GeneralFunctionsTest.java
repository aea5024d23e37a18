/*
 * Evaluates the array set functions and currentYear as expressions against one process, which is
 * started before all tests and shared through a static field. The expected arrays show the rule
 * the functions follow: elements appear in the order of their first occurrence, first array before
 * second, and duplicates are dropped except by unionAll.
 */
package com.valdador.cuf.common.general.functions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The array set functions through expressions, on the text columns codes and names and the number columns debit and credit. */
class GeneralFunctionsTest {

    private static String process;

    @BeforeAll
    static void process() throws Exception {
        process = CommonProcesses.start("common_faktury", "codes=a;b;b;c", "names=c;b;x", "debit=1.5;2;2;3", "credit=3;4");
    }

    private static Object call(String expression) throws Exception {
        return Platform.harness().function(expression, process);
    }

    @Test
    void textSetOperationsKeepTheOrderOfTheFirstArray() throws Exception {
        // codes is a, b, b, c and names is c, b, x, so the common elements b and c come once each,
        // in the order of codes.
        assertArrayEquals(new String[] {"b", "c"}, (String[]) call("intersect(#codes, #names)"));
        assertArrayEquals(new String[] {"a"}, (String[]) call("except(#codes, #names)"));
        assertArrayEquals(new String[] {"a", "b", "c", "x"}, (String[]) call("union(#codes, #names)"));
        assertArrayEquals(new String[] {"a", "x"}, (String[]) call("symmetricDifference(#codes, #names)"));
        // unionAll just joins the two arrays, keeping all seven elements.
        assertArrayEquals(new String[] {"a", "b", "b", "c", "c", "b", "x"}, (String[]) call("unionAll(#codes, #names)"));
        assertArrayEquals(new String[] {"a", "b", "c"}, (String[]) call("distinct(#codes)"));
    }

    @Test
    void numberArraysGiveNumberArrays() throws Exception {
        // debit is 1.5, 2, 2, 3 and credit is 3, 4, so 3 is the only common value, while 1.5, 2
        // and 4 belong to one side only. Results come back as Double arrays.
        assertArrayEquals(new Double[] {3.0}, (Double[]) call("intersect(#debit, #credit)"));
        assertArrayEquals(new Double[] {1.5, 2.0, 4.0}, (Double[]) call("symmetricDifference(#debit, #credit)"));
        assertArrayEquals(new Double[] {1.5, 2.0, 3.0}, (Double[]) call("distinct(#debit)"));
        // The expected value is a boxed Integer, so currentYear must return an Integer and not
        // another number type.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), call("currentYear()"));
    }
}

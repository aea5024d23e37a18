/*
 * Sets process variables through the variable-setter component and checks how each text value is
 * converted to the type of its variable. The set helper calls the ComponentInvoker from the Spring
 * context directly, on the process's open activity. It passes the variable names as one
 * semicolon-separated text and the values as an array in the same order, then returns all
 * variables of the process.
 */
package com.valdador.cuf.common.general.setters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

class VariableSetterISTest {

    private static Map<String, Object> set(String process, String variables, String... values) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("variables", variables);
        parameters.put("values", values);
        SpringContext.getBean(ComponentInvoker.class).invoke(Kind.VARIABLE_SETTER, "variable-setter",
                new Invocation(process, Platform.openActivity(process), parameters));
        return Platform.variables(process);
    }

    @Test
    void valuesAreConvertedToTheTypeOfEachVariable() throws Exception {
        // Nine names and nine values, paired by position. The null for customer clears its old
        // value.
        Map<String, Object> variables = set(CommonProcesses.start("common_faktury", "customer=old"),
                "amount;akceptacja;firstDay;stamp;debit;counts;days;codes;customer",
                "2.5", "TRUE", "2024-03-01", "2024-03-01 13:04:00", "1.5;2", "3;4", "2024-05-01", "a;;b", null);
        assertEquals(2.5, variables.get("amount"));
        assertEquals(true, variables.get("akceptacja"));
        assertEquals(new LocalDate(2024, 3, 1), variables.get("firstDay"));
        assertEquals(new LocalDateTime(2024, 3, 1, 13, 4), variables.get("stamp"));
        // A semicolon list goes into an array variable element by element, each element converted
        // to the array's type: Double, Long, LocalDate or String.
        assertArrayEquals(new Double[] {1.5, 2.0}, (Object[]) variables.get("debit"));
        assertArrayEquals(new Long[] {3L, 4L}, (Object[]) variables.get("counts"));
        assertArrayEquals(new LocalDate[] {new LocalDate(2024, 5, 1)}, (Object[]) variables.get("days"));
        // An empty element between two semicolons stays as an empty string.
        assertArrayEquals(new String[] {"a", "", "b"}, (Object[]) variables.get("codes"));
        assertNull(variables.get("customer"));
    }

    @Test
    void onlyTrueOrOneAreTrueAndEmptyTextIsAnEmptyArray() throws Exception {
        String process = CommonProcesses.start("common_faktury", "akceptacja=true", "counts=1;2");
        // yes is not a true value, so akceptacja becomes false. An empty text gives an array with
        // no elements, unlike the empty element inside a;;b.
        Map<String, Object> variables = set(process, "akceptacja;counts", "yes", "");
        assertEquals(false, variables.get("akceptacja"));
        assertArrayEquals(new Long[0], (Object[]) variables.get("counts"));
        // The text 1 counts as true, like TRUE above.
        assertEquals(true, set(process, "akceptacja", "1").get("akceptacja"));
    }
}

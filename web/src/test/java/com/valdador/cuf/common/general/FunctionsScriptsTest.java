/*
 * Checks that each JavaScript function script returns what the matching Java function class
 * returns for the same input. Every test takes the Java instance from the component registry,
 * calls the Java method, and calls the same-named script function through FormScripts.callFunction
 * with the same arguments. It then asserts that the two results are equal. The inputs cover empty,
 * null and out-of-range cases.
 */
package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.general.functions.DateFunctions;
import com.valdador.cuf.common.general.functions.GeneralFunctions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.FormScripts;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.cuf.common.general.functions.GroupFunctions;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The functions scripts give what the @Function methods of their classes give. */
class FunctionsScriptsTest {

    /**
     * Starts the platform harness before reading the registry, because the registry bean is only
     * there once the harness runs. The instance is looked up under the FUNCTIONS kind by the
     * class's full name.
     */
    private static Object functions(Class<?> type) throws Exception {
        Platform.harness();
        return SpringContext.getBean(ComponentRegistry.class).get(Kind.FUNCTIONS, type.getName()).getInstance();
    }

    /**
     * CsvSource turns an empty column into null, so the empty first date of one row reaches the
     * functions as a null LocalDate.
     */
    private static LocalDate date(String text) {
        return text == null ? null : new LocalDate(text);
    }

    @ParameterizedTest
    @CsvSource({"2024-03-28, 2024-04-05, false, 6", "2024-05-10, 2024-04-25, false, 10", "2024-05-30, 2024-05-30, false, 0",
        "2023-12-20, 2024-01-08, true, 20", ", 2024-01-08, false, 0", "2024-08-14, 2024-08-16, false, 2"})
    void dateFunctionsCountDaysAsTheJavaFunction(String first, String second, boolean includeFreeDays, int days) throws Exception {
        // The null-date row expects 0 from both the Java method and the script.
        DateFunctions java = (DateFunctions) functions(DateFunctions.class);
        assertEquals(days, java.calculateDaysDifference(date(first), date(second), includeFreeDays));
        assertEquals(days, FormScripts.callFunction("/functions/date-functions.js", "calculateDaysDifference", first, second, includeFreeDays));
    }

    @ParameterizedTest
    @CsvSource({"intersect, a;b;b;c, c;b;d", "except, a;b;b;c, b", "union, a;b;a, c;b", "symmetricDifference, a;b;b, b;c;c",
        "unionAll, a;b, b;a", "distinct, b;a;b;, "})
    void generalFunctionsDoTheSetOperationsAsTheJavaFunctions(String function, String first, String second) throws Exception {
        GeneralFunctions java = (GeneralFunctions) functions(GeneralFunctions.class);
        // String.split drops trailing empty strings, so "b;a;b;" gives {"b","a","b"}.
        String[] a = first.split(";");
        // In the distinct row the second column is empty, so CsvSource gives null and that row
        // takes the one-argument path.
        String[] b = second == null ? null : second.split(";");
        // getMethod needs a public method taking exactly two String arrays, so every two-argument
        // row must name such a method.
        Object expected = b == null ? java.distinct(a) : GeneralFunctions.class.getMethod(function, String[].class, String[].class).invoke(java, a, b);
        // The cast to Object makes varargs pass the array as one argument instead of spreading its
        // items.
        Object actual = b == null ? FormScripts.callFunction("/functions/general-functions.js", function, (Object) a)
                : FormScripts.callFunction("/functions/general-functions.js", function, a, b);
        // The script's result is compared as a List against the Java array turned into a list.
        assertEquals(Arrays.asList((String[]) expected), actual);
        // A duplicate in the Long array checks that union also treats numbers the same way. The
        // results are compared as text, so the boxed types on each side need not match.
        Long[] numbers = {3L, 1L, 3L};
        assertEquals(Arrays.asList(java.union(numbers, new Long[] {2L})).toString(),
                String.valueOf(FormScripts.callFunction("/functions/general-functions.js", "union", numbers, new Long[] {2L})));
    }

    @Test
    void stringScriptGivesWhatTheJavaStringFunctionsGive() throws Exception {
        StringFunctions java = (StringFunctions) functions(StringFunctions.class);
        String script = "/functions/string.js";
        // Holds an empty string and a null so that join must treat both in the same way on both
        // sides.
        String[] items = {"a", "", null, "b"};
        assertEquals(java.join(items, "-"), FormScripts.callFunction(script, "join", items, "-"));
        // The cast to Object passes the array as the script's only argument.
        assertEquals(java.join(items), FormScripts.callFunction(script, "join", (Object) items));
        assertEquals(java.capitalize("ala"), FormScripts.callFunction(script, "capitalize", "ala"));
        // The end index 10 is past the six-character text.
        assertEquals(java.substring("abcdef", 2, 10), FormScripts.callFunction(script, "substring", "abcdef", 2, 10));
        assertEquals(java.replace("a.b.c", ".", "-"), FormScripts.callFunction(script, "replace", "a.b.c", ".", "-"));
        assertEquals(java.format(-1234567.891, 2, ",", " "), FormScripts.callFunction(script, "format", -1234567.891, 2, ",", " "));
        assertEquals(java.formatText("##-###", new String[] {"12", "345"}),
                FormScripts.callFunction(script, "formatText", "##-###", new String[] {"12", "345"}));
        // The dollar sign and backslash carry meaning in regex replacement text.
        assertEquals(java.formatText("#-#", new String[] {"$\\"}), FormScripts.callFunction(script, "formatText", "#-#", new String[] {"$\\"}));
        // A null replacement must behave the same in both.
        assertEquals(java.replaceRegexp("a1b2", "[0-9]", null), FormScripts.callFunction(script, "replaceRegexp", "a1b2", "[0-9]", null));
        assertEquals(java.format(1234.5, 0, "", " "), FormScripts.callFunction(script, "format", 1234.5, 0, "", " "));
        // Trailing separators show whether empty pieces are kept.
        assertEquals(Arrays.asList(java.split("a;b;;", ";")), FormScripts.callFunction(script, "split", "a;b;;", ";"));
        assertEquals(java.matchesRegexp("abc", "a.c"), FormScripts.callFunction(script, "matchesRegexp", "abc", "a.c"));
        // Searches backwards starting from index 3.
        assertEquals(java.lastIndexOf("abcabc", "b", 3), FormScripts.callFunction(script, "lastIndexOf", "abcabc", "b", 3));
    }

    @Test
    void groupByScriptGroupsAsTheJavaFunction() throws Exception {
        GroupFunctions java = (GroupFunctions) functions(GroupFunctions.class);
        // Four parallel columns of three rows: a grouping code, an integer, a float and a text
        // column.
        Variable[] columns = {column("code", Types.STRING_ARRAY, new String[] {"A", "B", "A"}),
            column("qty", Types.INTEGER_ARRAY, new Long[] {1L, 2L, 4L}), column("price", Types.FLOAT_ARRAY, new Double[] {1.25, 2.5, 2.0}),
            column("note", Types.STRING_ARRAY, new String[] {"x", "y", "z"})};
        String[] aggregates = {"GROUPINGVAL", "SUM", "AVG", "CONCAT"};
        // The script gets plain maps of id and value instead of Variable objects.
        Object[] plain = Arrays.stream(columns).map(column -> Map.of("id", column.getId(), "value", column.getValue())).toArray();
        ObjectMapper json = new ObjectMapper();
        // Both outputs are parsed into JSON trees, so key order and spacing do not affect the
        // comparison.
        assertEquals(json.readTree(java.groupBy(aggregates, columns, "+", "2", new Variable[] {columns[0]})),
                json.readTree((String) FormScripts.callFunction("/functions/groupBy-function.js", "groupBy", aggregates, plain, "+", "2",
                        new Object[] {plain[0]})));
    }

    /**
     * Uses the id for both of the first two constructor arguments and gives an empty context map.
     */
    private static Variable column(String id, Type<?> type, Object values) {
        Map<String, Object> context = new HashMap<String, Object>();
        Variable variable = new Variable(id, id, type, context);
        variable.setValue(values);
        return variable;
    }
}

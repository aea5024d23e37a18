package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.general.functions.DateFunctions;
import com.valdador.cuf.common.general.functions.GeneralFunctions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.FormScripts;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The functions scripts give what the @Function methods of their classes give. */
class FunctionsScriptsTest {

    private static Object functions(Class<?> type) throws Exception {
        Platform.harness();
        return SpringContext.getBean(ComponentRegistry.class).get(Kind.FUNCTIONS, type.getName()).getInstance();
    }

    private static LocalDate date(String text) {
        return text == null ? null : new LocalDate(text);
    }

    @ParameterizedTest
    @CsvSource({"2024-03-28, 2024-04-05, false, 6", "2024-05-10, 2024-04-25, false, 10", "2024-05-30, 2024-05-30, false, 0",
        "2023-12-20, 2024-01-08, true, 20", ", 2024-01-08, false, 0", "2024-08-14, 2024-08-16, false, 2"})
    void dateFunctionsCountDaysAsTheJavaFunction(String first, String second, boolean includeFreeDays, int days) throws Exception {
        DateFunctions java = (DateFunctions) functions(DateFunctions.class);
        assertEquals(days, java.calculateDaysDifference(date(first), date(second), includeFreeDays));
        assertEquals(days, FormScripts.callFunction("/functions/date-functions.js", "calculateDaysDifference", first, second, includeFreeDays));
    }

    @ParameterizedTest
    @CsvSource({"intersect, a;b;b;c, c;b;d", "except, a;b;b;c, b", "union, a;b;a, c;b", "symmetricDifference, a;b;b, b;c;c",
        "unionAll, a;b, b;a", "distinct, b;a;b;, "})
    void generalFunctionsDoTheSetOperationsAsTheJavaFunctions(String function, String first, String second) throws Exception {
        GeneralFunctions java = (GeneralFunctions) functions(GeneralFunctions.class);
        String[] a = first.split(";");
        String[] b = second == null ? null : second.split(";");
        Object expected = b == null ? java.distinct(a) : GeneralFunctions.class.getMethod(function, String[].class, String[].class).invoke(java, a, b);
        Object actual = b == null ? FormScripts.callFunction("/functions/general-functions.js", function, (Object) a)
                : FormScripts.callFunction("/functions/general-functions.js", function, a, b);
        assertEquals(Arrays.asList((String[]) expected), actual);
        Long[] numbers = {3L, 1L, 3L};
        assertEquals(Arrays.asList(java.union(numbers, new Long[] {2L})).toString(),
                String.valueOf(FormScripts.callFunction("/functions/general-functions.js", "union", numbers, new Long[] {2L})));
    }
}

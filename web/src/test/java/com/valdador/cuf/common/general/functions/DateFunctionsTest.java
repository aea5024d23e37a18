/*
 * Evaluates the calculateDaysDifference expression function on common_faktury processes whose
 * firstDay and lastDay variables hold the range, counting either every day or only working days.
 * The tests cover fixed holidays, Easter-based holidays and the CustomHolidays property of the
 * Shark instance. The AfterEach method removes that property so that no test sees another test's
 * holidays.
 */
package com.valdador.cuf.common.general.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.CommonProcesses;

import org.enhydra.shark.Shark;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** calculateDaysDifference through expressions; the CustomHolidays system parameter is a Shark.conf key. */
class DateFunctionsTest {

    /**
     * Starts a new process for each call and evaluates the expression against it, with the boolean
     * written literally into the expression text.
     */
    private static Object days(String firstDay, String lastDay, boolean includeFreeDays) throws Exception {
        return Platform.harness().function("calculateDaysDifference(#firstDay, #lastDay, " + includeFreeDays + ")",
                CommonProcesses.start("common_faktury", "firstDay=" + firstDay, "lastDay=" + lastDay));
    }

    @AfterEach
    void noCustomHolidays() throws Exception {
        // The harness is started before the Shark instance is used.
        Platform.harness();
        Shark.getInstance().getProperties().remove("CustomHolidays");
    }

    @Test
    void countsBothEndsAndSkipsWeekendsAndHolidaysOnRequest() throws Exception {
        // 2024-04-29 (Monday) to 2024-05-06: May 1 and 3 are holidays, May 4 and 5 a weekend
        assertEquals(8, days("2024-04-29", "2024-05-06", true));
        // Eight days counted inclusively, less the two weekend days and the two holidays, leaves
        // 4.
        assertEquals(4, days("2024-04-29", "2024-05-06", false));
        // A reversed range gives the same count, not a negative one.
        assertEquals(4, days("2024-05-06", "2024-04-29", false));
    }

    @Test
    void movableHolidaysFollowEaster() throws Exception {
        // Easter 2024 is March 31: Easter Monday April 1 (Good Friday is a working day), Corpus Christi May 30
        assertEquals(2, days("2024-03-29", "2024-04-02", false));
        // Monday to Friday is five days, and Corpus Christi on the Thursday takes one away,
        // leaving 4.
        assertEquals(4, days("2024-05-27", "2024-05-31", false));
        // Easter 2025 is April 20
        assertEquals(4, days("2025-04-21", "2025-04-25", false));
    }

    @Test
    void customHolidaysAreSkippedInBothFormsAndOtherEntriesIgnored() throws Exception {
        // Finds the first Monday on or after the first of July of the current year, so the five
        // days from it run Monday to Friday of one week.
        LocalDate monday = new LocalDate().withMonthOfYear(7).withDayOfMonth(1);
        while (monday.getDayOfWeek() != DateTimeConstants.MONDAY) {
            monday = monday.plusDays(1);
        }
        Platform.harness();
        // Four semicolon-separated entries, some with spaces around them: the Monday as month and
        // day, a 7-1 entry, the Wednesday as a full date, and a full date inside the earlier test
        // range.
        Shark.getInstance().getProperties().setProperty("CustomHolidays",
                monday.toString("MM-dd") + "; 7-1;" + monday.plusDays(2) + ";2024-05-02");
        // Monday to Friday is 5 days, less the Monday and the Wednesday, leaving 3.
        assertEquals(3, days(monday.toString(), monday.plusDays(4).toString(), false));
        // The full-date entry removes one more working day from the range counted as 4 before,
        // leaving 3.
        assertEquals(3, days("2024-04-29", "2024-05-06", false));
    }
}

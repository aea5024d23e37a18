/*
 * Exercises the project's own versions of platform parts against a running harness: the process
 * history HTTP route, the locale resolver that reads a user's language setting, and the basic and
 * date comparators used to highlight values. It also runs the scheduled task that rewrites older
 * highlighting rows into comparator conditions. Tests that touch the database first delete their
 * own rows, so a rerun starts from the same data. Comparator conditions are built by the condition
 * helper, and the conversion test reads the stored conditions with the same field order.
 */
package com.valdador.pwfl.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.web.Platform;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.support.distinction.AbstractComparator;
import com.valdador.pwfl.web.support.distinction.Field;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** The project's copies of platform parts in 003_com com.valdador.pwfl: process history route, locale resolver, value highlighting. */
class PwflOverridesTest {

    @org.junit.jupiter.api.BeforeAll
    static void start() throws Exception {
        // Prepares the harness once before any test runs; the database tests call it again before
        // using the database.
        Platform.harness();
    }

    @Test
    void processHistoryRoute() throws Exception {
        String process = Platform.startProcess("customer=pwfl history");
        // Completes the process's open activity as admin with no variables, so the history holds
        // one finished and one newly opened activity.
        Platform.harness().accept(process, Platform.openActivity(process), java.util.Map.of(), "admin");
        // The history is expected in activity order, with the completed Register step first and
        // the open Approve step second.
        JsonNode history = Platform.reply(Platform.http("GET", "/api/processes/" + process + "/history"));
        assertEquals(2, history.size());
        assertEquals("Register", history.get(0).get("activityName").asText());
        assertEquals("closed.completed", history.get(0).get("state").asText());
        assertEquals("admin", history.get(0).get("userName").asText());
        assertEquals("Approve", history.get(1).get("activityName").asText());
        assertTrue(history.get(1).get("state").asText().startsWith("open"));
    }

    @Test
    void localeOfTheUserThenTheBrowserThenTheDefault() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        // Removes this test's settings from earlier runs before inserting them again.
        db.update("DELETE FROM pm_usersettings WHERE userid LIKE 'pwfl\\_loc%'");
        db.update("INSERT INTO pm_usersettings (userid, setting, value) VALUES ('pwfl_loc_en', 'LANGUAGE', 'en'), ('pwfl_loc_de', 'LANGUAGE', 'de')");
        UserLocaleResolver resolver = SpringContext.getBean(UserLocaleResolver.class);
        // The user's stored language is used first when it is supported, even though the browser
        // asks for German.
        assertEquals(new Locale("en"), resolver.resolveLocale(request("pwfl_loc_en", Locale.GERMANY)));
        // German is supported neither as the user's language nor as the browser's, so the resolver
        // falls back to its default.
        assertEquals(new Locale("pl"), resolver.resolveLocale(request("pwfl_loc_de", Locale.GERMANY)), "neither supported: the default");
        assertEquals(Locale.ENGLISH, resolver.resolveLocale(request("pwfl_loc_de", Locale.ENGLISH)), "the browser's, when supported");
        assertEquals(Locale.ENGLISH, resolver.resolveLocale(request(null, Locale.ENGLISH)), "no user: the browser's");
        // The first resolution on this request stores the locale in its session; the later
        // database change must not alter the result.
        MockHttpServletRequest cached = request("pwfl_loc_en", Locale.GERMANY);
        resolver.resolveLocale(cached);
        db.update("UPDATE pm_usersettings SET value = 'pl' WHERE userid = 'pwfl_loc_en'");
        assertEquals(new Locale("en"), resolver.resolveLocale(cached), "kept in the session");
    }

    /**
     * Builds a request with a fresh session, setting the username attribute only for a non-null
     * user, and the browser locale as its preferred locale.
     */
    private static MockHttpServletRequest request(String user, Locale browser) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(new MockHttpSession());
        if (user != null) {
            request.getSession().setAttribute("username", user);
        }
        request.addPreferredLocale(browser);
        return request;
    }

    /**
     * Returns the three fields of one condition in a fixed order: the variable column, the
     * comparator, then the given value. The conversion test reads the stored comparator at index 1
     * and the value at index 2.
     */
    private static List<Field> condition(String variable, String comparator, String value) {
        Field column = new Field("viewlist", "viewList", variable);
        column.setValue(variable);
        Field compare = new Field("customlist", "comparators", comparator);
        compare.setValue(comparator);
        Field given = new Field("textfield", "textfield", "value");
        given.setValue(value);
        return List.of(column, compare, given);
    }

    @Test
    void numbersAreComparedAsNumbersAndTextsByContaining() {
        AbstractComparator basic = (AbstractComparator) SpringContext.getInstance().getBean("SystemBasicDistinctionComparator");
        List<AdvanceVariable> row = List.of(new AdvanceVariable("amount", "100.5"), new AdvanceVariable("name", "beta"));
        // Read as text, "100.5" would sort before "99" because '1' precedes '9', so this passes
        // only with a numeric comparison.
        assertTrue(basic.compare(row, condition("amount", "gt", "99")), "numerically, not as text");
        assertFalse(basic.compare(row, condition("amount", "lt", "99")));
        // For texts, ge means the row value contains the given text ("beta" contains "et"), and le
        // means it is contained in it ("beta" is inside "alphabetagamma").
        assertTrue(basic.compare(row, condition("name", "ge", "et")), "texts: greater is containing");
        assertTrue(basic.compare(row, condition("name", "le", "alphabetagamma")), "texts: less is contained in");
        assertFalse(basic.compare(row, condition("name", "ge", "alpha")));
        assertTrue(basic.compare(row, condition("name", "ne", "gamma")));
        // A variable the row lacks never matches, whatever the comparator.
        assertFalse(basic.compare(row, condition("missing", "eq", "x")));
        // The comparator describes the same three fields that condition builds.
        assertEquals(3, basic.getFieldsDefinition("view").size());
    }

    @Test
    void datesAreComparedWithTodaysMarker() {
        AbstractComparator dates = (AbstractComparator) SpringContext.getInstance().getBean("SystemDateDistinctionComparator");
        // Yesterday is computed at run time, so the markers below are checked against the real
        // current date.
        String yesterday = LocalDate.now().minusDays(1).toString();
        List<AdvanceVariable> row = List.of(new AdvanceVariable("due", yesterday));
        assertTrue(dates.compare(row, condition("due", "lt", "<CURRENT_DATE>")));
        assertTrue(dates.compare(row, condition("due", "eq", "<CURRENT_DATE-1>")));
        assertFalse(dates.compare(row, condition("due", "gt", "2999-01-01")));
        assertFalse(dates.compare(row, condition("due", "eq", "not a date")), "a condition that cannot be read is left out");
    }

    @Test
    void olderHighlightingsBecomeConditions() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        // Clears this view's rows so that the ORDER BY id below yields only the five rows inserted
        // here.
        db.update("DELETE FROM pm_variabledistinguish WHERE viewid = 'pwfl'");
        // Amount holds a range, due holds one day in both values, name has no second value, done
        // is already a JSON list, and month holds a year-month in both values.
        db.update("INSERT INTO pm_variabledistinguish (viewid, variableid, variablename, variablevalue, variablevalue2) VALUES"
                + " ('pwfl', 'amount', 'Amount', '10', '20'), ('pwfl', 'due', 'Due', '2024-01-01', '2024-01-01'),"
                + " ('pwfl', 'name', 'Name', 'x', NULL), ('pwfl', 'done', 'Done', '[]', NULL), ('pwfl', 'month', 'Month', '2024-02', '2024-02')");

        Platform.run(Kind.SCHEDULED_TASK, "com.valdador.pwfl.web.support.distinction.DistinctionTasks.convertOldDistinctionValues", null);

        // Once the name row is gone, ordering by id gives amount, due, done, month.
        List<java.util.Map<String, Object>> rows = db.queryForList("SELECT variableid, variablevalue, variablevalue2 FROM pm_variabledistinguish"
                + " WHERE viewid = 'pwfl' ORDER BY id");
        assertEquals(4, rows.size(), "a highlighting without its second value is dropped");
        JsonNode range = new ObjectMapper().readTree((String) rows.get(0).get("variablevalue"));
        assertEquals("SystemBasicDistinctionComparator", range.get(0).get("type").asText());
        // A range becomes two basic conditions: ge on the first value, then a second condition
        // carrying the upper value 20.
        assertEquals("ge", range.get(0).get("fields").get(1).get("value").asText());
        assertEquals("20", range.get(1).get("fields").get(2).get("value").asText());
        // After conversion the second value column is cleared.
        assertEquals(null, rows.get(0).get("variablevalue2"));
        JsonNode day = new ObjectMapper().readTree((String) rows.get(1).get("variablevalue"));
        // Equal dates give a single eq condition instead of a range.
        assertEquals(1, day.size());
        assertEquals("SystemDateDistinctionComparator", day.get(0).get("type").asText());
        assertEquals("eq", day.get(0).get("fields").get(1).get("value").asText());
        assertEquals("[]", rows.get(2).get("variablevalue"), "already converted");
        JsonNode months = new ObjectMapper().readTree((String) rows.get(3).get("variablevalue"));
        assertEquals("SystemDateDistinctionComparator", months.get(0).get("type").asText());
        // The month 2024-02 spans its first and last days; 2024 is a leap year, so the last day is
        // the 29th.
        assertEquals("2024-02-01", months.get(0).get("fields").get(2).get("value").asText(), "a month as the days the comparator reads");
        assertEquals("2024-02-29", months.get(1).get("fields").get(2).get("value").asText());
    }
}

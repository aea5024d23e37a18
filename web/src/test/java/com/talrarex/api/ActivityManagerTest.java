/*
 * Tests of ActivityManager and Activity on processes started from the accounting fixture's XPDL
 * package acc_invoices. The fixture users are created once before all tests; documents are dropped
 * before and after, and the users are deleted at the end. invoice starts a process, booking drives
 * one past registration to the buffer user's task, and acceptance waits for an acceptance, because
 * it ends in a pool rather than in the call. The tests cover opening, accepting, variables,
 * listings, buttons, documents and error paths.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.api.activities.Activity;
import com.talrarex.api.activities.ActivityManager;
import com.talrarex.util.ActivityVariable;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.cuf.common.documents.Archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The activity facade (005 com.talrarex.api.activities) on processes of accounting.xpdl. */
class ActivityManagerTest {

    @BeforeAll
    static void users() throws Exception {
        AccountingFixture.users();
        AccountingFixture.dropDocuments();
    }

    @AfterAll
    static void delete() {
        AccountingFixture.dropDocuments();
        AccountingFixture.deleteUsers();
    }

    /**
     * Variables are given as "name=value" strings, as in invoice("nip=1").
     */
    private static String invoice(String... variables) throws Exception {
        return Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices", variables);
    }

    /** Waits for the acceptance, which runs in the acceptance pool (the default), to end; returns how it went. */
    private static String acceptance(String activity) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 seconds, reading the newest status row by
        // id. An empty list counts as still running. On timeout it returns "PROCESSING", so the
        // caller's assertEquals fails and shows that value.
        for (int i = 0; i < 200; i++) {
            List<String> statuses = Platform.db().queryForList("SELECT status FROM pm_activity_status WHERE activityid = ? ORDER BY id DESC",
                    String.class, activity);
            if (!statuses.isEmpty() && !"PROCESSING".equals(statuses.get(0))) {
                return statuses.get(0);
            }
            Thread.sleep(50);
        }
        return "PROCESSING";
    }

    /** A process at the buffer user's booking task (the registration opened and accepted by admin). */
    private static String booking() throws Throwable {
        String process = invoice();
        String activity = Platform.openActivity(process);
        // The activity is opened before it is accepted. errorPaths shows that accepting an
        // activity that was not opened ends in FAILED.
        ActivityManager.openActivity(null, "admin", "", process, activity);
        ActivityManager.acceptActivity(activity, process, "admin", "send", new HashMap<String, Object>());
        assertEquals("SUCCESSFUL", acceptance(activity));
        return process;
    }

    @Test
    void acceptsTheUsersActivityWithTheVariablesTheProcessHas() throws Throwable {
        String process = invoice("nip=1");
        String activity = Platform.openActivity(process);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("nip", "526-000-12-34");
        // A variable the process does not have does not stop the acceptance from succeeding.
        context.put("no_such_variable", "x");
        assertEquals("open.running", ActivityManager.openActivity("plusworkflow", "admin", "", process, activity));
        ActivityManager.acceptActivity(activity, process, "admin", "send", context);
        assertEquals("SUCCESSFUL", acceptance(activity));
        assertEquals("closed.completed", ActivityManager.getActivityState(process, activity));
        assertEquals("526-000-12-34", Platform.variables(process).get("nip"));
        // After acceptance the process's open activity is the booking task, whose id ends with
        // _booking.
        assertTrue(Platform.openActivity(process).endsWith("_booking"));
    }

    @Test
    void openingListingAndExecutedTasks() throws Throwable {
        // the buffer user's open tasks, ordered by when they were reached (column 3), newest first (1) or oldest first (2), paged
        String first = booking();
        // The short pause gives the two bookings different reach times, so their order is well
        // defined.
        Thread.sleep(5);
        String second = booking();
        List<String> newestFirst = new ArrayList<String>();
        // The buffer user may have other tasks from earlier runs, so only the relative positions
        // of the two processes are checked.
        for (Map<String, Object> row : new ActivityManager().getActivitiesAssignedToUser("acc_bufor", 3, 1, 0, 100, 0)) {
            newestFirst.add((String) row.get("processid"));
        }
        assertTrue(newestFirst.indexOf(second) >= 0 && newestFirst.indexOf(second) < newestFirst.indexOf(first), newestFirst.toString());
        // With a page size of 1 and oldest first, the single row is the oldest waiting booking
        // task.
        List<Map<String, Object>> oldestFirst = new ActivityManager().getActivitiesAssignedToUser("acc_bufor", 3, 2, 0, 1, 0);
        assertEquals(1, oldestFirst.size());
        assertEquals("Wait for booking", oldestFirst.get(0).get("actname"));

        // the process's variables: only those it has are set
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("fk_status", "ok");
        values.put("unknown", "x");
        assertTrue(ActivityManager.setProcessContextMap(first, values));
        assertEquals("ok", Platform.variables(first).get("fk_status"));
        assertTrue(!Platform.variables(first).containsKey("unknown"));

        // the buffer user opens his task: it is running, and now taken on by him
        String activity = Platform.openActivity(first);
        assertEquals("open.running", ActivityManager.openActivity("plusworkflow", "acc_bufor", "", first, activity));
        // Opening the activity marks the user's assignment as accepted.
        assertEquals(true, Platform.db().queryForObject("SELECT isaccepted FROM assignmentstable WHERE activityid = ?", Boolean.class,
                activity));
        Activity api = new Activity();
        api.setProcessId(first);
        api.setActivityId(activity);
        // An Activity needs the process and activity ids set first; openActivity then loads the
        // context, where the fk_status set above shows up.
        api.openActivity(null, "acc_dom", "acc_bufor", "ignored");
        assertEquals("ok", api.getContextMap().get("fk_status"));

        // the tasks the user completed (rows the platform keeps with the key of closed.completed), newest first
        ActivityManager.acceptActivity(activity, first, "acc_bufor", "", new HashMap<String, Object>());
        assertEquals("SUCCESSFUL", acceptance(activity));
        // Earlier completed rows of acc_bufor are moved off the 1000007 key before this activity
        // is set to it, so getExecutedTasks returns exactly this one task.
        Platform.db().update("UPDATE activities SET state = 'closed.completed' WHERE state = '1000007' AND resourceid = 'acc_bufor'");
        Platform.db().update("UPDATE activities SET state = '1000007' WHERE id = ?", activity);
        List<Map<String, String>> executed = ActivityManager.getExecutedTasks("acc_bufor");
        assertEquals(1, executed.size());
        assertEquals("Wait for booking", executed.get(0).get("activityName"));
        assertEquals(Platform.db().queryForObject("SELECT name FROM processes WHERE id = ?", String.class, first),
                executed.get(0).get("processName"));
        // executedTime is a string of digits only.
        assertTrue(executed.get(0).get("executedTime").matches("\\d+"));
    }

    @Test
    void definitionRules() throws Exception {
        String process = invoice();
        String activity = Platform.openActivity(process);
        // each ACTION_ACCEPT_BUTTON attribute is a button; a value is everything after the first '='
        List<Map<String, Object>> buttons = ActivityManager.getButtonsFromActivity(process, activity);
        // The definition has two buttons. The first carries an actions map from a name to its
        // {name, condition} array.
        assertEquals(2, buttons.size());
        assertEquals("send", buttons.get(0).get("actionName"));
        assertEquals("Send", buttons.get(0).get("buttonName"));
        assertEquals("true", buttons.get(0).get("checkForm"));
        @SuppressWarnings("unchecked")
        Map<String, String[]> actions = (Map<String, String[]>) buttons.get(0).get("actions");
        assertEquals(List.of("action1", "#fk_status == 'ok'"), List.of(actions.get("action1")));
        // The second button asks for confirmation, goes to "end", and has an empty jsAction.
        assertEquals("Sure?", buttons.get(1).get("confirmButton"));
        assertEquals("end", buttons.get(1).get("destination"));
        assertEquals("", buttons.get(1).get("jsAction"));

        List<String> attributes = new ArrayList<String>();
        for (ExtendedAttribute attribute : ActivityManager.getActivityExtendedAttributes(process, activity)) {
            attributes.add(attribute.getName());
        }
        assertTrue(attributes.containsAll(List.of("ACTION_ACCEPT_BUTTON", "VariableToProcess_UPDATE")), attributes.toString());
        List<String> fields = new ArrayList<String>();
        for (DataField field : ActivityManager.getActivityDataFields(process, activity)) {
            fields.add(field.getId());
        }
        assertTrue(fields.containsAll(List.of("login", "supplier", "DocIds", "kwota_brutto_pln")));
    }

    @Test
    void theActivitysDocumentsNewestFirst() throws Exception {
        String process = invoice();
        String activity = Platform.openActivity(process);
        long classId = Archive.documentClass("acc_activity_docs");
        AccountingFixture.document(classId, "older.pdf", AccountingFixture.bytes("1"), process);
        // The pause gives the two documents different times, so newest first puts newer.pdf ahead
        // of older.pdf.
        Thread.sleep(5);
        AccountingFixture.document(classId, "newer.pdf", AccountingFixture.bytes("2"), process);
        List<String> names = new ArrayList<String>();
        for (ActivityVariable document : ActivityManager.getDocsForActivity(process, activity, "admin")) {
            names.add(document.getM_sVariableName());
        }
        assertEquals(List.of("newer.pdf", "older.pdf"), names);
    }

    @Test
    void errorPaths() throws Throwable {
        String process = invoice();
        String activity = Platform.openActivity(process);
        // not the user's activity
        assertThrows(Exception.class, () -> ActivityManager.openActivity(null, "acc_ala", "", process, activity));
        // an activity the user has not opened is not accepted; the variables are saved before the acceptance all the same
        ActivityManager.acceptActivity(activity, process, "admin", "send", new HashMap<String, Object>(Map.of("nip", "acc-not-opened")));
        // The status is FAILED and the activity stays open.running, while nip already holds the
        // value sent with it.
        assertEquals("FAILED", acceptance(activity));
        assertEquals("open.running", ActivityManager.getActivityState(process, activity));
        assertEquals("acc-not-opened", Platform.variables(process).get("nip"));
        // a suspended activity is not opened
        Platform.db().update("UPDATE activities SET state = 'open.not_running.suspended' WHERE id = ?", activity);
        assertThrows(Exception.class, () -> ActivityManager.openActivity(null, "admin", "", process, activity));
        assertEquals("open.not_running.suspended", ActivityManager.getActivityState(process, activity));
        // an activity the engine does not know has no buttons
        assertNull(ActivityManager.getButtonsFromActivity(process, "no-such-activity"));
        // a process without a DocIds variable has no activity documents
        String order = Platform.startProcess();
        assertThrows(Exception.class, () -> ActivityManager.getDocsForActivity(order, Platform.openActivity(order), "admin"));
    }
}

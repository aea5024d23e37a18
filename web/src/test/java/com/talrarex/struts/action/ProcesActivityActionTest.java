/*
 * Opens workflow activities with GET requests to ProcesActivity.do. It checks the forward and what
 * the action leaves on the request, the session and the database. Each test starts its own
 * acc_invoices process from accounting.xpdl with login=task_login and opens an activity. Teardown
 * deletes the status and accepted-time rows of those processes.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.tools.Try;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class ProcesActivityActionTest {

    /**
     * Path shared by every request here.
     */
    private static final String OPEN = "/ProcesActivity.do";

    @AfterAll
    static void delete() {
        // Status rows are keyed by process, while accepted times are keyed by activity, hence the
        // join through activities.
        Platform.db().update("DELETE FROM pm_activity_status WHERE processid IN (SELECT id FROM processes WHERE processdefinition LIKE '%acc_invoices%')");
        Platform.db().update("DELETE FROM pm_activityacceptedtimes WHERE activityid IN (SELECT a.id FROM activities a JOIN processes p"
                + " ON p.id = a.processid WHERE p.processdefinition LIKE '%acc_invoices%')");
    }

    private static String process() throws Exception {
        // The login=task_login start value shows up later among the form's variables.
        return Platform.startProcessOf("accounting.xpdl", "acc_invoices", "login=task_login");
    }

    @Test
    @SuppressWarnings("unchecked")
    void opensTheUsersTaskWithItsForm() throws Exception {
        String process = process();
        String activity = Platform.openActivity(process);
        // The redirect parameter is passed through unchanged as a request attribute.
        assertEquals("/pages/task/task.jsp", Platform.http("GET", OPEN, "activityId=" + activity, "processKey=" + process,
                "redirect=ShowWorkList.do").getForwardedUrl());
        MockHttpServletRequest request = Try.lastRequest;
        assertEquals("acc_invoices", request.getAttribute("processDefId"));
        assertEquals("acc", request.getAttribute("packageId"));
        assertEquals("A Admin", request.getAttribute("realusername"));
        assertEquals("admin", request.getAttribute("taskusername"));
        assertEquals("ShowWorkList.do", request.getAttribute("redirect"));
        // The form map groups values by kind; the start variable is under "variables".
        assertEquals("task_login", ((Map<String, Map<String, Object>>) request.getAttribute("valdadorForm")).get("variables").get("login"));
        assertTrue(((String) request.getAttribute("systemParameters")).startsWith("["));
        assertEquals(activity, request.getSession().getAttribute("activityId"));
        // Opening records exactly one accepted time and moves the activity to open.running.
        assertEquals(1, Platform.db().queryForObject("SELECT count(*) FROM pm_activityacceptedtimes WHERE activityid = ?", Integer.class, activity));
        assertEquals("open.running", Platform.db().queryForObject("SELECT state FROM activities WHERE id = ?", String.class, activity));
    }

    @Test
    void withoutASessionUserTheUserNamedInTheRequestOpensIt() throws Exception {
        String process = process();
        String activity = Platform.openActivity(process);
        // With no session user, the username and password parameters name who opens the task.
        assertEquals("/pages/task/task.jsp", Platform.harness().http("GET", OPEN, Map.of("activityId", activity, "processKey", process,
                "username", "admin", "password", "x"), null).getForwardedUrl());
        assertEquals("admin", Try.lastRequest.getAttribute("taskusername"));
    }

    @Test
    void anotherUsersTaskIsRefused() throws Exception {
        String process = process();
        String activity = Platform.openActivity(process);
        // Reassigning to task_ala means admin is no longer the assignee.
        Platform.db().update("UPDATE assignmentstable SET resourceid = 'task_ala' WHERE activityid = ?", activity);
        assertEquals("/pages/task/noTask.jsp", Platform.http("GET", OPEN, "activityId=" + activity, "processKey=" + process).getForwardedUrl());
        assertTrue(((String) Try.lastRequest.getAttribute("message")).startsWith("Uzytkownik: admin nie_moze_wykonac_tego_zadania"));
        // nobody signed in and nobody named: the welcome page, the task kept for after the sign-in
        assertEquals("/pages/welcome.jsp", Platform.harness().http("GET", OPEN, Map.of("activityId", activity, "processKey", process), null)
                .getForwardedUrl());
        // The session marker records where the user came from.
        assertEquals("ProcesActivity", Try.lastRequest.getSession().getAttribute("externalClick"));
    }
}

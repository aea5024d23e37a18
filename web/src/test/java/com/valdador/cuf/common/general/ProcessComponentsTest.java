/*
 * Runs workflow components against processes and checks their effects in process variables and in
 * the activities, processes and pm_comments tables. Most tests start target processes tagged with
 * a customer value unique to the run. They then run UpdateProcessApp from a separate caller
 * process through the app helper, which supplies the filter and the values to set. The other tests
 * cover the uniqueness application and the leave-comment validator, whose callback is driven with
 * form states built from JSON text.
 */
package com.valdador.cuf.common.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.FormState;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessComponentsTest {

    @BeforeAll
    static void start() throws Exception {
        Platform.harness();
    }

    /**
     * Runs UpdateProcessApp from the caller process with these defaults: processes of orders
     * filtered by customer, closed activities left out, several processes allowed, result set to
     * done and quantity to 3, and a custom comment. Extra parameters are appended after the
     * defaults, and tests that repeat a name expect the appended value to apply. Returns the
     * caller's open activity after the run.
     */
    private static String app(String process, String mode, String customer, String... more) throws Exception {
        String[] parameters = {"updateMode=" + mode, "processDefId=orders", "allowMultipleProcesses=true",
            "includeClosedActivities=false", "variablesFilter=customer", "valuesFilter=" + customer,
            "variablesToSet=result;quantity", "valuesToSet=done;3", "customUserCommentValue=changed by the update"};
        String[] all = new String[parameters.length + more.length];
        System.arraycopy(parameters, 0, all, 0, parameters.length);
        System.arraycopy(more, 0, all, parameters.length, more.length);
        Platform.run(Kind.APPLICATION, "cuf.common.general.applications.UpdateProcessApp", process, all);
        return Platform.openActivity(process);
    }

    @Test
    void updateProcessAppAcceptsTheMatchingProcessesWithNewValues() throws Exception {
        // The nanoTime suffix keeps the customer value unique, so the filter matches only
        // processes started by this test and none left by earlier runs.
        String customer = "t_upd_" + System.nanoTime();
        String target = Platform.startProcess("customer=" + customer);
        String other = Platform.startProcess("customer=t_other");
        String caller = Platform.startProcess();
        // Read before the update, because accepting the activity closes it and the process then
        // has another open activity.
        String before = Platform.openActivity(target);
        app(caller, "ACCEPT_ACTIVITY", customer);
        assertEquals("done", Platform.variables(target).get("result"));
        // The text 3 is stored in quantity as a Long.
        assertEquals(3L, Platform.variables(target).get("quantity"));
        // The old activity is completed, and the process has moved on to its approve activity.
        assertEquals("closed.completed", Platform.db().queryForObject("SELECT state FROM activities WHERE id = ?", String.class, before));
        assertEquals("approve", Platform.db().queryForObject("SELECT activitydefinitionid FROM activities WHERE id = ?", String.class,
                Platform.openActivity(target)));
        // The custom comment is written on the activity that was accepted, not on the new one.
        assertEquals(List.of("changed by the update"), Platform.db().queryForList("SELECT comment FROM pm_comments WHERE activityid = ?",
                String.class, before));
        // A process with another customer value gets no result.
        assertEquals(null, Platform.variables(other).get("result"));
    }

    @Test
    void updateProcessAppCancelsOrRefusesManyProcesses() throws Exception {
        String customer = "t_cancel_" + System.nanoTime();
        String first = Platform.startProcess("customer=" + customer);
        String second = Platform.startProcess("customer=" + customer);
        String caller = Platform.startProcess();
        // Two processes match but several are not allowed, so the run is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Platform.run(Kind.APPLICATION,
                "cuf.common.general.applications.UpdateProcessApp", caller, "updateMode=CANCEL_ACTIVITY", "processDefId=orders",
                "allowMultipleProcesses=false", "includeClosedActivities=false", "variablesFilter=customer", "valuesFilter=" + customer,
                "variablesToSet=result", "valuesToSet=x"));
        // With several processes allowed, each matching process is aborted and still receives the
        // new values.
        app(caller, "CANCEL_ACTIVITY", customer);
        for (String process : List.of(first, second)) {
            assertEquals("closed.aborted", Platform.db().queryForObject("SELECT state FROM processes WHERE id = ?", String.class, process));
            assertEquals("done", Platform.variables(process).get("result"));
        }
    }

    @Test
    void updateProcessAppCommentsOnClosedActivitiesItChanged() throws Exception {
        String customer = "t_arch_" + System.nanoTime();
        String target = Platform.startProcess("customer=" + customer);
        String closed = Platform.openActivity(target);
        // The first run accepts the activity with an empty custom comment, and the count of one
        // below shows that it adds no comment.
        app(Platform.startProcess(), "ACCEPT_ACTIVITY", customer, "customUserCommentValue=");
        // The second run includes closed activities, so it changes data of the now closed Register
        // activity and writes the generated comment on it.
        app(Platform.startProcess(), "UPDATE_PROCESS", customer, "customUserCommentValue=", "includeClosedActivities=true");
        List<String> comments = Platform.db().queryForList("SELECT comment FROM pm_comments WHERE activityid = ?", String.class, closed);
        assertEquals(1, comments.size());
        assertTrue(comments.get(0).startsWith("Zmieniono dane zakończonego zadania \"Register\""), comments.get(0));
    }

    @Test
    void checkUniquenessFindsAnotherProcessWithTheSameValues() throws Exception {
        String customer = "t_uniq_" + System.nanoTime();
        String first = Platform.startProcess("customer=" + customer, "quantity=2");
        Platform.run(Kind.APPLICATION, "uniqueness-app", first, "variables=customer;quantity", "targetVariable=result",
                "trueValue=DUPLICATE", "falseValue=UNIQUE", "commentError=false");
        assertEquals("UNIQUE", Platform.variables(first).get("result"), "the process itself is no duplicate");
        String second = Platform.startProcess("customer=" + customer, "quantity=2");
        // A second process with the same customer and quantity finds the first one, so the result
        // is the trueValue, DUPLICATE.
        Platform.run(Kind.APPLICATION, "uniqueness-app", second, "variables=customer;quantity", "targetVariable=result",
                "trueValue=DUPLICATE", "falseValue=UNIQUE", "commentError=false");
        assertEquals("DUPLICATE", Platform.variables(second).get("result"));
    }

    @Test
    void leaveCommentAsksForACommentUntilTheUserLeftOne() throws Exception {
        String process = Platform.startProcess();
        // The open activity has no comment yet, so the validator asks for one through a callback.
        Invocation first = Platform.run(Kind.VALIDATOR, "leave-comment-validator", process);
        assertTrue(first.getErrors().isCallbackInvoked());
        // A comment row written straight into pm_comments for the open activity is enough for the
        // validator to stop asking.
        Platform.db().update("INSERT INTO pm_comments (processid, activityid, userid, comment, commentdate) VALUES (?, ?, 'admin', 'ok', now())",
                process, Platform.openActivity(process));
        assertFalse(Platform.run(Kind.VALIDATOR, "leave-comment-validator", process).getErrors().isCallbackInvoked());
    }

    @Test
    void leaveCommentCallbackSavesTheCommentAskedForAndBlocksTheAcceptanceWithoutOne() throws Exception {
        String process = Platform.startProcess();
        // Single quotes are swapped for double quotes before reading, and the answers carry the
        // comment text the callback gets.
        String state = "{'user':'admin','processId':'" + process + "','activityId':'" + Platform.openActivity(process)
                + "','variables':{'a':1,'b':2},'answers':{'comment':{'comment':' all ok '}}}";
        Object data = Platform.run(Kind.VALIDATOR, "leave-comment-validator", process).getErrors().getCallbackData();
        // The comment text is replaced by a single space, so this state holds only a blank
        // comment.
        FormState empty = FormState.read(state.replace(" all ok ", " ").replace('\'', '"'));
        // A blank comment is refused: the callback returns false and leaves exactly one message on
        // the form state.
        assertFalse(Platform.harness().callback(empty, "leave-comment-validator", data));
        assertEquals(1, empty.messages().length);
        // With a real comment the callback returns true. Afterwards the validator no longer asks,
        // which shows the callback stored the comment on the activity.
        assertTrue(Platform.harness().callback(FormState.read(state.replace('\'', '"')), "leave-comment-validator", data));
        assertFalse(Platform.run(Kind.VALIDATOR, "leave-comment-validator", process).getErrors().isCallbackInvoked());
    }
}

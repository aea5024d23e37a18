/*
 * Checks the conversion of usernames to full names through the application, the setter and the
 * HTTP route, plus a run inside a process where the converting activity fails. Most tests start a
 * process with the source variables already set and read the targets back. The conversion keeps
 * the semicolon layout of its input. A failure either throws or only leaves the target unset,
 * depending on the component and on commentError. One test uses its own process definition and
 * checks that a comment written by a failing activity survives the rollback of that activity.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Usernames to full names: the application, the setter and the route. */
class UsernamesToFullnamesTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    @Test
    void applicationConvertsASemicolonList() throws Exception {
        String process = Platform.startProcess("customer=usr_ala;usr_bob");
        // Each login in the semicolon list is replaced by its full name, keeping the separator.
        Platform.run(Kind.APPLICATION, "usernames-to-fullnames", process, "sourceVar=customer", "targetVar=result",
                "commentError=true");
        assertEquals("Ala Kot;Bob Szef", Platform.variables(process).get("result"));
    }

    @Test
    void applicationConvertsPairedVariables() throws Exception {
        String process = Platform.startProcess("customer=usr_ala", "login=usr_bob");
        // sourceArray and targetArray pair by position: customer goes to result, login to number.
        Platform.run(Kind.APPLICATION, "usernames-to-fullnames", process, "sourceArray=customer;login", "targetArray=result;number",
                "commentError=true");
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Ala Kot", variables.get("result"));
        assertEquals("Bob Szef", variables.get("number"));
    }

    @Test
    void applicationFailsOnAnUnknownUserOnlyWhenErrorsAreCommented() throws Exception {
        String process = Platform.startProcess("customer=usr_ala;usr_nobody");
        // With commentError=false the unknown usr_nobody leaves result unset and nothing is
        // thrown.
        Platform.run(Kind.APPLICATION, "usernames-to-fullnames", process, "sourceVar=customer", "targetVar=result",
                "commentError=false");
        assertNull(Platform.variables(process).get("result"));
        // With commentError=true the same input throws, and the message names the unknown login.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Platform.run(Kind.APPLICATION, "usernames-to-fullnames",
                process, "sourceVar=customer", "targetVar=result", "commentError=true"));
        assertTrue(e.getMessage().contains("usr_nobody"));
    }

    @Test
    void failingAutomaticActivityLeavesItsCommentOnTheAcceptedActivityAfterTheRollback() throws Exception {
        // Starts the names process from its definition with one unknown login, whose names_ prefix
        // keeps it apart from the usr_ fixture rows.
        String process = Platform.harness().startProcess(new java.io.File("src/test/resources/xpdl/names.xpdl"), "names",
                Map.of("customer", "usr_ala;names_nobody"), "admin");
        String enter = Platform.openActivity(process);
        // Accepting the open activity hands over to the automatic conversion, which fails.
        assertThrows(RuntimeException.class, () -> Platform.harness().accept(process, enter, Map.of(), "admin"));
        // The failure leaves the process on the same activity.
        assertEquals(enter, Platform.openActivity(process));
        // Exactly one comment mentions the unknown login, and it is attached to the activity that
        // was accepted, not to the failing one.
        assertEquals(List.of(enter), Platform.db().queryForList("SELECT activityid FROM pm_comments WHERE processid = ? "
                + "AND comment LIKE '%names_nobody%'", String.class, process));
    }

    @Test
    void setterConvertsOrFails() throws Exception {
        // The trailing semicolon in customer is accepted, while the empty entry between two
        // semicolons in login is not.
        String process = Platform.startProcess("customer=usr_ala;usr_bob;", "login=usr_ala;;usr_bob");
        Platform.run(Kind.VARIABLE_SETTER, "usernames-fullnames-setter", process, "sourceVar=customer", "targetVar=result");
        // The setter throws IllegalStateException on the empty entry and writes nothing to number.
        assertThrows(IllegalStateException.class, () -> Platform.run(Kind.VARIABLE_SETTER, "usernames-fullnames-setter", process,
                "sourceVar=login", "targetVar=number"));
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Ala Kot;Bob Szef", variables.get("result"));
        assertNull(variables.get("number"));
    }

    @Test
    void routeConvertsOrFails() throws Exception {
        // The route returns the full name as the plain response body.
        assertEquals("Ala Kot", Platform.http("GET", "/api/user/usernames-to-fullnames", "sourceValue=usr_ala").getContentAsString());
        Exception e = assertThrows(Exception.class, () -> Platform.http("GET", "/api/user/usernames-to-fullnames",
                "sourceValue=usr_nobody"));
        // An unknown login surfaces as a UserNotFoundException in the cause of the thrown
        // exception.
        assertInstanceOf(UserNotFoundException.class, e.getCause());
    }
}

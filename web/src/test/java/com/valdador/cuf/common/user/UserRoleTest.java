/*
 * Checks whether a user holds a role, through the user-role application, the setter, the validator
 * and two HTTP routes. All of them use the structure from UserStructure, where only usr_p_ala,
 * held by usr_ala, has roles. Those roles are usr_approver of process orders in package tests, and
 * usr_foreign of package other. The role helper starts a fresh process for each case so the stored
 * flag cannot carry over between calls. searchInPackage widens the match from the process role to
 * any role of the process package and makes the id match ignore case.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The role check (UserRoleChecker) and the application, setter, validator and routes on it. */
class UserRoleTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    /**
     * Runs the application with the user, role id and package flag, then returns the boolean
     * stored in approved.
     */
    private static Object role(String user, String role, String searchInPackage) throws Exception {
        String process = Platform.startProcess();
        Platform.run(Kind.APPLICATION, "user-role", process, "userName=" + user, "roleId=" + role,
                "searchInPackage=" + searchInPackage, "targetVariable=approved");
        return Platform.variables(process).get("approved");
    }

    @Test
    void applicationStoresWhetherTheUserHasTheProcessRole() throws Exception {
        // usr_ala holds usr_approver through usr_p_ala, so without package search the exact id
        // matches.
        assertEquals(true, role("usr_ala", "usr_approver", "false"));
    }

    @Test
    void processRoleMustBeDefinedForTheProcessWithThatIdAndHeldByTheUser() throws Exception {
        // usr_bob's position has no roles, so the answer is false.
        assertEquals(false, role("usr_bob", "usr_approver", "false"));
        // Without package search the id must match exactly, so the upper-case USR_APPROVER does
        // not match.
        assertEquals(false, role("usr_ala", "USR_APPROVER", "false"));
    }

    @Test
    void packageSearchMatchesAnyRoleOfTheProcessPackageIgnoringCase() throws Exception {
        // With package search the upper-case id now matches.
        assertEquals(true, role("usr_ala", "USR_APPROVER", "true"));
        // usr_foreign belongs to package other, so even though usr_p_ala holds it, it is not
        // found.
        assertEquals(false, role("usr_ala", "usr_foreign", "true"));
    }

    @Test
    void setterStoresTheRoleFlag() throws Exception {
        String process = Platform.startProcess();
        Platform.run(Kind.VARIABLE_SETTER, "user-role-setter", process, "userName=usr_ala", "roleId=usr_approver",
                "searchInPackage=true", "targetVariable=approved");
        // The setter stores a real boolean, not the text true.
        assertEquals(true, Platform.variables(process).get("approved"));
    }

    @Test
    void validatorReportsAUserWithoutTheRole() throws Exception {
        String process = Platform.startProcess();
        // The alert text becomes the error when the user lacks the role and confirmation is off.
        ValidationErrors errors = Platform.run(Kind.VALIDATOR, "user-role-validator", process, "userName=usr_bob",
                "roleId=usr_approver", "searchInPackage=false", "confirmation=false", "alert=Not an approver").getErrors();
        assertEquals("[Not an approver]", errors.getErrors().toString());
        assertTrue(Platform.run(Kind.VALIDATOR, "user-role-validator", process, "userName=usr_ala", "roleId=usr_approver",
                "searchInPackage=false", "confirmation=false", "alert=Not an approver").getErrors().isEmpty());
    }

    @Test
    void validatorAsksForConfirmationWhenSoConfigured() throws Exception {
        String process = Platform.startProcess();
        ValidationErrors errors = Platform.run(Kind.VALIDATOR, "user-role-validator", process, "userName=usr_bob",
                "roleId=usr_approver", "searchInPackage=true", "confirmation=true", "alert=Not an approver").getErrors();
        assertTrue(errors.getErrors().isEmpty());
        assertEquals("Not an approver", errors.getConfirmations().get(0).getMessage());
        // No title parameter is given, and the expected title is Uwaga.
        assertEquals("Uwaga", errors.getConfirmations().get(0).getTitle());
    }

    @Test
    void hasRoleRouteAnswersForTheGivenProcess() throws Exception {
        String process = Platform.startProcess();
        // The hasRole route takes the process explicitly and answers with a bare true or false.
        assertEquals("true", Platform.http("GET", "/api/user/hasRole", "userName=usr_ala", "roleId=usr_approver",
                "searchInPackage=false", "processId=" + process).getContentAsString());
        // An unknown process id fails, and the message of the exception's cause names the id.
        Exception e = assertThrows(Exception.class, () -> Platform.http("GET", "/api/user/hasRole", "userName=usr_ala",
                "roleId=usr_approver", "searchInPackage=false", "processId=usr_no_process"));
        assertEquals("No process usr_no_process", e.getCause().getMessage());
    }

    @Test
    void usersHasRouteAnswersForTheGivenProcess() throws Exception {
        String process = Platform.startProcess();
        // has-role is a second route; here it is checked with package search on.
        assertEquals("true", Platform.http("GET", "/api/user/has-role", "userName=usr_ala", "roleId=usr_approver",
                "searchInPackage=true", "processId=" + process).getContentAsString());
    }
}

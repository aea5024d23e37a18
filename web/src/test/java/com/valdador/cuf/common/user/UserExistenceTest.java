/*
 * Checks the existence check for a user through the variable setter, the validator and the HTTP
 * route. All of them use the structure from UserStructure, where usr_ala is active, usr_ola is
 * inactive and usr_nobody does not exist. The onlyActive flag decides whether usr_ola counts as
 * existing. The configured status strings become either the stored value or the validator's
 * message.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The setter, validator and route that check whether a user exists. */
class UserExistenceTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    @Test
    void setterCountsAnInactiveUserUnlessOnlyActiveOnesAreAsked() throws Exception {
        String process = Platform.startProcess();
        // With onlyActive=false the inactive usr_ola counts as existing, so the setter writes the
        // configured userExistsStatus.
        Platform.run(Kind.VARIABLE_SETTER, "existing-user-app", process, "userName=usr_ola", "targetVariable=result",
                "onlyActive=false", "userExistsStatus=YES", "userDoesNotExistStatus=NO");
        assertEquals("YES", Platform.variables(process).get("result"));
        // The same process and target are reused, so the second run must overwrite YES with NO
        // once inactive users stop counting.
        Platform.run(Kind.VARIABLE_SETTER, "existing-user-app", process, "userName=usr_ola", "targetVariable=result",
                "onlyActive=true", "userExistsStatus=YES", "userDoesNotExistStatus=NO");
        assertEquals("NO", Platform.variables(process).get("result"));
    }

    @Test
    void validatorReportsAMissingUserOnly() throws Exception {
        String process = Platform.startProcess();
        // The userDoesNotExistStatus text becomes the error message when confirmation is off.
        ValidationErrors errors = Platform.run(Kind.VALIDATOR, "existing-user-validator", process, "userName=usr_nobody",
                "onlyActive=false", "userDoesNotExistStatus=No such user", "confirmation=false").getErrors();
        assertEquals("[No such user]", errors.getErrors().toString());
        assertTrue(errors.getConfirmations().isEmpty());
        // An active user passes even with onlyActive=true, so no error is raised.
        assertTrue(Platform.run(Kind.VALIDATOR, "existing-user-validator", process, "userName=usr_ala", "onlyActive=true",
                "userDoesNotExistStatus=No such user", "confirmation=false").getErrors().isEmpty());
    }

    @Test
    void validatorAsksForConfirmationUnderTheTitleWhenSoConfigured() throws Exception {
        String process = Platform.startProcess();
        // With confirmation=true the failure for the inactive usr_ola becomes a confirmation
        // carrying the given title, and the error list stays empty.
        ValidationErrors errors = Platform.run(Kind.VALIDATOR, "existing-user-validator", process, "userName=usr_ola",
                "onlyActive=true", "userDoesNotExistStatus=Inactive user", "confirmation=true", "title=Sure?").getErrors();
        assertTrue(errors.getErrors().isEmpty());
        assertEquals("Inactive user", errors.getConfirmations().get(0).getMessage());
        assertEquals("Sure?", errors.getConfirmations().get(0).getTitle());
    }

    @Test
    void routeAnswersWhetherTheUserExists() throws Exception {
        // The route body is the bare text true or false, and it follows onlyActive the same way
        // the setter does.
        assertEquals("true", Platform.http("GET", "/api/user/user-exists", "userName=usr_ola", "onlyActive=false").getContentAsString());
        assertEquals("false", Platform.http("GET", "/api/user/user-exists", "userName=usr_ola", "onlyActive=true").getContentAsString());
    }
}

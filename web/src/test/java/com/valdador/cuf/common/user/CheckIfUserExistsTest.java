/*
 * Runs the existing-user application on a started process and checks the status string it writes
 * into the target variable. Two users are prepared once, one active and one inactive.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CheckIfUserExistsTest {

    @BeforeAll
    static void users() throws Exception {
        Platform.harness();
        // Deleting the two ids first lets the insert run again after an earlier run that left them
        // behind.
        Platform.db().update("DELETE FROM usertable WHERE userid IN ('t_active', 't_gone')");
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname, active) VALUES ('t_active', 'Ala', 'Kot', 1), ('t_gone', 'Ola', 'Pies', 0)");
    }

    @Test
    void applicationWritesTheStatusOfTheUser() throws Exception {
        String process = Platform.startProcess();
        Platform.run(Kind.APPLICATION, "existing-user-app", process, "userName=t_active", "targetVariable=result",
                "onlyActive=true", "userExistsStatus=YES", "userDoesNotExistStatus=NO");
        assertEquals("YES", Platform.variables(process).get("result"));
        // This user exists but is inactive. With onlyActive=true the test expects the "does not
        // exist" status.
        Platform.run(Kind.APPLICATION, "existing-user-app", process, "userName=t_gone", "targetVariable=result",
                "onlyActive=true", "userExistsStatus=YES", "userDoesNotExistStatus=NO");
        assertEquals("NO", Platform.variables(process).get("result"));
    }
}

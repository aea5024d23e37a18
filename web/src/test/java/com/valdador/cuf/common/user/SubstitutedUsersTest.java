/*
 * Checks how the users that usr_bob substitutes are reported through the application, the variable
 * setter and two HTTP routes. Each test reads the shared structure that UserStructure builds once
 * before the class and removes after it. The application and setter tests start their own process,
 * run the component against it and read back the process variables. The route tests go through
 * json, which always asks as usr_bob. In that structure usr_bob substitutes usr_ala and usr_ola,
 * in that order.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.web.Platform;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The users a user substitutes (SubstitutedDataGetter), through the application, setter and routes. */
class SubstitutedUsersTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    @Test
    void applicationFillsOnlyTheGivenTargets() throws Exception {
        String process = Platform.startProcess();
        // The target parameters name the process variables that receive each kind of data, so
        // usernames go to items and e-mails to results.
        Platform.run(Kind.APPLICATION, "substituted-users", process, "userName=usr_bob", "targetUsername=items", "targetEmail=results");
        Map<String, Object> variables = Platform.variables(process);
        assertArrayEquals(new String[] {"usr_ala", "usr_ola"}, (Object[]) variables.get("items"));
        // usr_ola is stored with a NULL e-mail, which comes back as an empty string rather than
        // null, so both arrays keep the same length.
        assertArrayEquals(new String[] {"ala@usr.pl", ""}, (Object[]) variables.get("results"));
        // No target is given for customer, so it must stay unset; only the variables that are
        // named get filled.
        assertNull(variables.get("customer"));
    }

    @Test
    void setterGivesEachUsersPositionsAndSuperiors() throws Exception {
        String process = Platform.startProcess();
        Platform.run(Kind.VARIABLE_SETTER, "substituted-users", process, "userName=usr_bob", "targetPosition=items",
                "targetSuperior=results");
        Map<String, Object> variables = Platform.variables(process);
        // Positions of one substituted user are joined with a comma: usr_ala holds usr_p_ala and
        // usr_p_ala2, usr_ola only usr_p_ola.
        assertArrayEquals(new String[] {"usr_p_ala,usr_p_ala2", "usr_p_ola"}, (Object[]) variables.get("items"));
        assertArrayEquals(new String[] {"usr_bob", "usr_bob"}, (Object[]) variables.get("results"));
    }

    /**
     * Sends a GET with userName=usr_bob to the given path and parses the response body as a JSON
     * object, so list values arrive as Java lists.
     */
    private static Map<?, ?> json(String path) throws Exception {
        return new ObjectMapper().readValue(Platform.http("GET", path, "userName=usr_bob").getContentAsString(), Map.class);
    }

    @Test
    void substituteRouteGivesTheDataAsJson() throws Exception {
        Map<?, ?> data = json("/api/substitute/getData");
        assertEquals(List.of("usr_ala", "usr_ola"), data.get("usernames"));
        assertEquals(List.of("usr_bob", "usr_bob"), data.get("superiors"));
    }

    @Test
    void usersRouteGivesTheDataAsJson() throws Exception {
        Map<?, ?> data = json("/api/user/get-substitute");
        assertEquals(List.of("usr_ala", "usr_ola"), data.get("usernames"));
        assertEquals(List.of("usr_p_ala,usr_p_ala2", "usr_p_ola"), data.get("positions"));
    }
}

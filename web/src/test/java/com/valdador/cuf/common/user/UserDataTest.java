/*
 * Checks the user data items through three paths: the user-data application, the user-datachooser
 * data chooser and the user-data HTTP route. All of them read the structure that UserStructure
 * creates before the class. The application tests pair data items with target variables by their
 * position in two semicolon lists. The chooser tests check which users are listed, in what order,
 * and how filtering, sorting and paging change the rows and the total. The route tests ask for
 * comma-separated items and read the JSON answer.
 */
package com.valdador.cuf.common.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.web.Platform;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.Invocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User data items (UserDataService) through the application, the data chooser and the route. */
class UserDataTest {

    @BeforeAll
    static void structure() throws Exception {
        UserStructure.create();
    }

    @AfterAll
    static void cleanUp() {
        UserStructure.delete();
    }

    @Test
    void applicationWritesEachItemIntoItsVariableJoinedOrAsArray() throws Exception {
        String process = Platform.startProcess();
        // Items and variables pair by position: fullname goes to customer, positionousymbol to
        // number, positionsymbol to results.
        Platform.run(Kind.APPLICATION, "user-data", process, "login=usr_ala", "data=fullname;positionousymbol;positionsymbol",
                "variablesToSave=customer;number;results");
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("Ala Kot", variables.get("customer"));
        // usr_ala holds positions in usr_sub and usr_ou, so the unit symbols come joined by
        // semicolons in that order, while results below gets a real array.
        assertEquals("usr_sub;usr_ou", variables.get("number"));
        assertArrayEquals(new String[] {"usr_p_ala", "usr_p_ala2"}, (Object[]) variables.get("results"));
    }

    @Test
    void applicationFailsOnAnUnknownUserOrDataItem() throws Exception {
        String process = Platform.startProcess();
        // An unknown login and an unknown data item fail with different exception types; the
        // second call uses a valid login so only the item is at fault.
        assertThrows(UserNotFoundException.class, () -> Platform.run(Kind.APPLICATION, "user-data", process, "login=usr_nobody",
                "data=fullname", "variablesToSave=customer"));
        assertThrows(IllegalArgumentException.class, () -> Platform.run(Kind.APPLICATION, "user-data", process, "login=usr_ala",
                "data=usr_age", "variablesToSave=customer"));
    }

    /**
     * Collects the fullname column of each row, keeping the order of the result.
     */
    private static List<String> fullnames(DataChooserResult result) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> row : result.getData()) {
            names.add((String) row.get("fullname"));
        }
        return names;
    }

    @Test
    void dataChooserListsTheUsersOfTheLoginsUnitsByFirstName() throws Exception {
        // No process is needed for the chooser, so null is passed where the other tests pass a
        // process id.
        DataChooserResult result = Platform.run(Kind.DATA_CHOOSER, "user-datachooser", null, "login=usr_ala", "dataType=ou")
                .getDataChooserResult();
        // usr_ala's units hold all three users, the inactive usr_ola included, sorted by first
        // name.
        assertEquals(List.of("Ala Kot", "Bob Szef", "Ola Pies"), fullnames(result));
        assertEquals(3, result.getTotal());
        // The first row is usr_ala, who is the only member of usr_grp and whose superior is
        // usr_bob.
        assertEquals("usr_grp", result.getData().get(0).get("groupname"));
        assertEquals("Bob Szef", result.getData().get(0).get("superiorFullname"));
    }

    @Test
    void dataChooserListsSuperiorsOrTheLoginAlone() throws Exception {
        assertEquals(List.of("Bob Szef"), fullnames(Platform.run(Kind.DATA_CHOOSER, "user-datachooser", null, "login=usr_ala",
                "dataType=superiors").getDataChooserResult()));
        assertEquals(List.of("Ala Kot"), fullnames(Platform.run(Kind.DATA_CHOOSER, "user-datachooser", null, "login=usr_ala",
                "dataType=user").getDataChooserResult()));
    }

    @Test
    void dataChooserFiltersSortsAndPages() throws Exception {
        // Built by hand so a query can be attached. The filter "A" on first name and e-mail keeps
        // usr_ala and usr_ola, while usr_bob has no a in either. Sorting by last name descending
        // puts usr_ola first. The page Pagination(1, 1) then holds only usr_ala, while the total
        // still counts both matches.
        Invocation invocation = new Invocation(null, null, Map.of("login", "usr_ala", "dataType", "ou", "filterBy", "firstname;email",
                "sortBy", "lastname", "sortDirection", "DESC")).query(new ComponentQueryData("A", new Pagination(1, 1)));
        Platform.harness();
        DataChooserResult result = SpringContext.getBean(ComponentInvoker.class).invoke(Kind.DATA_CHOOSER, "user-datachooser",
                invocation).getDataChooserResult();
        assertEquals(List.of("Ala Kot"), fullnames(result));
        assertEquals(2, result.getTotal());
    }

    /**
     * The route takes the items as one dataTypes[] value whose names are separated by commas.
     */
    private static Map<?, ?> userData(String username, String dataTypes) throws Exception {
        return new ObjectMapper().readValue(Platform.http("GET", "/api/user/user-data", "username=" + username,
                "dataTypes[]=" + dataTypes).getContentAsString(), Map.class);
    }

    @Test
    void routeGivesTheAskedItemsAsText() throws Exception {
        // Every value comes back as text, and usr_ola's NULL e-mail becomes an empty string.
        assertEquals(Map.of("email", "", "positionname", "Asystent"), userData("usr_ola", "email,positionname"));
    }

    @Test
    void routeFailsOnAnUnknownItem() throws Exception {
        // The route fails as a whole on one unknown item even though fullname and email are valid;
        // the IllegalArgumentException arrives as the cause of the thrown exception.
        Exception e = assertThrows(Exception.class, () -> userData("usr_ola", "fullname,usr_age,email"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }
}

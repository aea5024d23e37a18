/*
 * Tests UserManager's position lookups and its paged user search, using the AccountingFixture
 * users, which are created before the class and deleted after it. The logins helper reduces result
 * rows to their sorted userid values, so the assertions do not depend on the order in which rows
 * come back.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.api.users.UserManager;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The user facade (005 com.talrarex.api.users) on the users of AccountingFixture. */
class UserManagerTest {

    @BeforeAll
    static void users() throws Exception {
        AccountingFixture.users();
    }

    @AfterAll
    static void delete() {
        AccountingFixture.deleteUsers();
    }

    private static List<String> logins(List<Map<String, Object>> rows) {
        List<String> logins = new ArrayList<String>();
        for (Map<String, Object> row : rows) {
            logins.add((String) row.get("userid"));
        }
        // A null comparator sorts the logins in natural String order.
        logins.sort(null);
        return logins;
    }

    @Test
    void theUsersPositionsBySymbolNameAndId() throws Exception {
        assertEquals(List.of("acc_p_ala"), UserManager.getAllUserPositionSymbols("acc_ala"));
        assertEquals(List.of("Księgowa"), UserManager.getAllUserPositionNames("acc_ala"));
        assertEquals(List.of(String.valueOf(Platform.db().queryForObject("SELECT id FROM pm_positions WHERE positionsymbol = 'acc_p_ala'",
                Long.class))), UserManager.getAllUserPositionIds("acc_ala"));
        // acc_bufor has no position, so the result is an empty list rather than null.
        assertEquals(List.of(), UserManager.getAllUserPositionSymbols("acc_bufor"));
    }

    @Test
    void userSearchRules() throws Exception {
        // login, first or last name, ignoring case; a page from start
        assertEquals(List.of("acc_ala", "acc_bufor", "acc_ola"), logins(UserManager.getUsers("ACC_", 0, 100)));
        // "lis" is not part of any login, so acc_ola must be found by a name.
        assertEquals(List.of("acc_ola"), logins(UserManager.getUsers("lis", 0, 10)));
        // Start 1 with a count of 1 returns exactly one row of the three matches.
        assertEquals(1, UserManager.getUsers("acc_", 1, 1).size());
        // only users with one of the roles
        assertEquals(List.of("acc_ala"), logins(UserManager.getUsersWithRoles("acc", List.of("acc_ksiegowy", "acc_none"), 0, 10)));
        // A null role list applies no role filter.
        assertEquals(List.of("acc_ala", "acc_bufor", "acc_ola"), logins(UserManager.getUsersWithRoles("ACC_", null, 0, 10)));
        // An empty role list also applies no filter, and rows carry the lastname column.
        assertEquals("Nowak", UserManager.getUsersWithRoles("nowak", List.of(), 0, 10).get(0).get("lastname"));
        // a start past the end gives nothing
        assertEquals(List.of(), UserManager.getUsersWithRoles("acc_", null, 50, 10));
    }
}

/*
 * Tests of ApiTools: runServlet runs a named servlet class in-process with string parameters and
 * returns its response body, parsed here as JSON, and listToString joins a list with a separator.
 * Fixture users are created before the tests and deleted after.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.api.util.ApiTools;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API's helpers (005 com.talrarex.api.util): a servlet run in-process, lists joined. */
class ApiToolsTest {

    @BeforeAll
    static void users() throws Exception {
        AccountingFixture.users();
    }

    @AfterAll
    static void delete() {
        AccountingFixture.deleteUsers();
    }

    @Test
    void runsAServletInProcessWithItsParametersAndGivesItsBody() throws Exception {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("className", "com.talrarex.CUF.util.DataChoosers.SelectedUserList");
        // The query *nowak is expected to find the fixture user acc_ala.
        parameters.put("criteria", "{\"GetDataChooserContentServlet_parameter_query\":\"*nowak\"}");
        parameters.put("customKeys", "{}");
        JsonNode reply = Platform.json(ApiTools.runServlet("com.talrarex.servlet.extension.CUF.GetDataChooserResults", parameters));
        List<String> logins = new ArrayList<String>();
        for (JsonNode row : reply.get("results")) {
            logins.add(row.get("Login").asText());
        }
        // other tests' users may be called Nowak too
        logins.removeIf(login -> !login.startsWith("acc_"));
        assertEquals(List.of("acc_ala"), logins);
    }

    @Test
    void helperRules() {
        assertEquals("a, b, c", ApiTools.listToString(List.of("a", "b", "c"), ", "));
        // An empty list gives an empty string.
        assertEquals("", ApiTools.listToString(List.of(), ", "));
        // a class that is missing or is no servlet gives null
        assertNull(ApiTools.runServlet("com.talrarex.api.NoSuchServlet", Map.of()));
        // java.lang.String exists but is no servlet, so runServlet gives null for it too.
        assertNull(ApiTools.runServlet("java.lang.String", Map.of()));
    }
}

/*
 * Checks that DCManager builds a data chooser from a fully qualified class name, and returns null
 * for names it cannot use. Fixture users are created before the class and deleted after it, so the
 * chooser's search has acc_ala to find.
 */
package com.talrarex.api;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.CUF.util.DataChoosers.SelectedUserList;
import com.talrarex.api.dc.DCManager;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.web.AccountingFixture;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API's data chooser by class name (005 com.talrarex.api.dc). */
class DCManagerTest {

    @BeforeAll
    static void users() throws Exception {
        AccountingFixture.users();
    }

    @AfterAll
    static void delete() {
        AccountingFixture.deleteUsers();
    }

    @Test
    void makesTheDataChooserOfAClassAndNullForOtherNames() throws Exception {
        DataChooser chooser = DCManager.getDc(SelectedUserList.class.getName());
        // Asks for rows 0 to 50, with the search text passed under the servlet's query parameter
        // key. acc_ala is then looked up in the Login column.
        List<Map<String, String>> rows = chooser.getDataChooserResult(0, 50, null, null,
                Map.of("GetDataChooserContentServlet_parameter_query", "*nowak"), Map.of());
        assertTrue(rows.stream().anyMatch(row -> "acc_ala".equals(row.get("Login"))));
        // no such class, or a class that is no data chooser
        assertNull(DCManager.getDc("com.talrarex.api.dc.NoSuchChooser"));
        assertNull(DCManager.getDc("java.lang.String"));
    }
}

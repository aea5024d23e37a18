/*
 * Exercises the budget window and check routes over HTTP against budget rows and status rows that
 * all carry one marker year, so clean() can delete exactly them before and after the class. data()
 * seeds four budgets, each hitting one case: a normal budget shared by two units, one in another
 * month, one with a null total and one with no unit list. It also seeds two status rows for the
 * first budget. Each test posts a body built by request() and compares either the first data
 * element of the reply or the plain body.
 */
package com.valdador.cuf.common.budget;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BudgetWindowControllerTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().update("INSERT INTO pm_cust_budzety (rok, mer, cer, ck, rep_line, unit, region, total, symbol_jo) VALUES"
                + " ('client_27', '04', 'C2', 'client_ck1', '4000100', 'U1', 'R1', 1000, 'JO1;JO2'),"
                + " ('client_27', '05', 'C3', 'client_ck2', 'R2', 'U1', 'R1', 500, 'JO1'),"
                + " ('client_27', '04', 'C2', 'client_ck3', 'R3', 'U1', 'R1', NULL, 'JO1'),"
                + " ('client_27', '04', 'C2', 'client_ck4', 'R4', 'U1', 'R1', 300, NULL)");
        // Both status rows share one budget key, so the route has to sum them: reserved 200 + 100
        // = 300 and consumed 50 + 25 = 75.
        Platform.db().update("INSERT INTO pm_client_budget_status (rok, mer, cer, ck, rep_line, unit, region, zarezerwowane, skonsumowane)"
                + " VALUES ('client_27', '04', 'C2', 'client_ck1', '4000100', 'U1', 'R1', 200, 50), ('client_27', '04', 'C2', 'client_ck1', '4000100', 'U1', 'R1', 100, 25)");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_budzety WHERE rok = 'client_27'");
        Platform.db().update("DELETE FROM pm_client_budget_status WHERE rok = 'client_27'");
    }

    /** The JSON the budget window button sends: the selected row of the form's table as the OU sees it. */
    private static String request(String ou, String row) {
        return "{'dbName':'main','ou':'" + ou + "','mer':'04','cer':'C2','rok':'client_27','selected':[" + row + "]}";
    }

    @Test
    void windowButtonRouteGivesTheBudgetOfTheSelectedRowWithWhatIsReservedOfIt() throws Exception {
        // Available is total minus reserved, not minus consumed: 1000 - 300 = 700. JO2 may see the
        // row because it is one of the semicolon-separated units in that budget's symbol_jo.
        assertEquals(json("{'total':1000.0,'skonsumowane':75.0,'zarezerwowane':300.0,'dostepne':700.0}"), reply(Platform.post(
                "/api/actions/budget/windowbutton", request("JO2", "{'ck':'client_ck1','rep_line':'4000100','unit':'U1','region':'R1'}")))
                .get("data").get(0));
    }

    @Test
    void monthAndCerOfTheRowComeFirstAndAnUntouchedBudgetIsAllAvailable() throws Exception {
        // The request names month 04 and C2, yet the row's numer_mer and numer_cer take
        // precedence, so the 05/C3 budget of 500 is found. With no status rows for it, both sums
        // are zero and all 500 is available.
        assertEquals(json("{'total':500.0,'skonsumowane':0.0,'zarezerwowane':0.0,'dostepne':500.0}"), reply(Platform.post(
                "/api/actions/budget/windowbutton", request("JO1", "{'ck':'client_ck2','rep_line':'R2','unit':'U1','region':'R1',"
                        + "'numer_mer':'05','numer_cer':'C3'}"))).get("data").get(0));
    }

    @Test
    void checkRouteTellsWhyTheBudgetCannotBeUsed() throws Exception {
        // An empty body means the budget can be used. Each later call picks a seeded row that
        // breaks one rule; JO3 is missing from the unit list of the client_ck1 budget.
        assertEquals("", check("JO1", "client_ck1", "4000100"));
        assertEquals("Brak dostępu do budżetu z obecnej jednostki organizacyjnej.", check("JO3", "client_ck1", "4000100"));
        // The window route answers with an empty body, rather than amounts, for a unit that fails
        // the same access rule.
        assertEquals("", Platform.post("/api/actions/budget/windowbutton", request("JO3",
                "{'ck':'client_ck1','rep_line':'4000100','unit':'U1','region':'R1'}")).getContentAsString(), "no amounts for that unit");
        assertEquals("Nie znaleziono budżetu.", check("JO1", "client_ck9", "R9"));
        assertEquals("Pusta wartość w kolumnie total w danym wierszu w bazie danych.", check("JO1", "client_ck3", "R3"));
        assertEquals("Puste pole jednostki organizacyjnej w bazie danych.", check("JO1", "client_ck4", "R4"));
    }

    private static String check(String ou, String ck, String repLine) throws Exception {
        return Platform.post("/api/actions/budget/check", request(ou, "{'ck':'" + ck + "','rep_line':'" + repLine + "','unit':'U1',"
                + "'region':'R1'}")).getContentAsString();
    }
}

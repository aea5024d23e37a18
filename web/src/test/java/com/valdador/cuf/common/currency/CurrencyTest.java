/*
 * Checks the rates route and the currency conversion application against four seeded rates, all in
 * one past year so clean() can remove them by the valid-from prefix. rates() posts a day and
 * returns the first data element of the reply, a map from currency code to rate. convert() runs
 * the application on a given process with fixed net and gross amounts and maps its outputs to the
 * kurs, netto_pln and brutto_pln variables.
 */
package com.valdador.cuf.common.currency;

import static com.talrarex.web.Platform.json;
import static com.talrarex.web.Platform.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rates route of the currency form action and the currency application, on rates of 1901 (the tests' own). */
class CurrencyTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        // The USD rate is stored in lower case, yet the route reports it under USD.
        Platform.db().update("INSERT INTO pm_cust_kursy (sys_currency_from, sys_currency_rate, sys_rate_valid_from, sys_rate_valid_to)"
                + " VALUES ('EUR', 4.25, '1901-03-01', '1901-03-10'), ('usd', 3.9, '1901-03-01', '1901-03-10'),"
                + " ('GBP', 5.1, '1901-04-15', '1901-04-30'), ('EUR', 4.5, '1901-06-01', '1901-06-30')");
    }

    @AfterAll
    static void clean() {
        Platform.db().update("DELETE FROM pm_cust_kursy WHERE sys_rate_valid_from LIKE '1901-%'");
    }

    private static Object rates(String date) throws Exception {
        return reply(Platform.post("/api/actions/currency/getall", "{'dbName':'main','date':'" + date + "'}")).get("data").get(0);
    }

    @Test
    void ratesRouteGivesTheRatesValidUntilTheDay() throws Exception {
        // A rate counts when its period ends on the asked day. Currencies without a rate still
        // appear, with 0.0, and the zloty is 1.0.
        assertEquals(json("{'PLN':1.0,'EUR':4.25,'USD':3.9,'GBP':0.0}"), rates("1901-03-10"));
    }

    @Test
    void ratesRouteFallsBackToRatesValidFromUpTo20DaysBefore() throws Exception {
        // No period covers either day, so the route falls back to rates whose period began fewer
        // than 20 days earlier. The GBP period began 19 days before the first day and 20 days
        // before the second.
        assertEquals(json("{'PLN':1.0,'EUR':0.0,'USD':0.0,'GBP':5.1}"), rates("1901-05-04"), "from 19 days before");
        assertEquals(json("{'PLN':1.0,'EUR':0.0,'USD':0.0,'GBP':0.0}"), rates("1901-05-05"), "20 days before is too old");
    }

    private static Map<String, Object> convert(String process, String date, String currency) throws Exception {
        return ClientProcess.run(Kind.APPLICATION, "currency-automat", process, "dbName=main", "factureDate=" + date,
                "currency=" + currency, "nettoInCurrency=850", "bruttoInCurrency=1045.5", "rate=kurs", "nettoPLN=netto_pln",
                "bruttoPLN=brutto_pln");
    }

    @Test
    void applicationConvertsTheAmountsWithTheLastRateBeforeTheInvoiceDate() throws Exception {
        Map<String, Object> variables = convert(ClientProcess.start(), "1901-03-05", "EUR");
        assertEquals(4.25, variables.get("kurs"));
        // The amounts are divided by the rate: 850 / 4.25 = 200 and 1045.5 / 4.25 = 246.
        assertEquals(200.0, variables.get("netto_pln"));
        assertEquals(246.0, variables.get("brutto_pln"));
        assertEquals(850.0, convert(ClientProcess.start(), "1901-03-05", "PLN").get("netto_pln"), "the zloty's rate is 1");
    }

    @Test
    void applicationFailsAndLeavesTheAmountsWhenNoRateIsFound() throws Exception {
        String process = ClientProcess.start("kurs=9");
        // There is no CHF rate, so the application throws, and the kurs value set at process start
        // survives.
        assertThrows(NullArgumentException.class, () -> convert(process, "1901-03-05", "CHF"), "no rate in the 100 days before");
        assertEquals(9.0, Platform.variables(process).get("kurs"));
        // An empty currency fails with its own IllegalArgumentException message instead of the
        // missing-rate exception.
        assertEquals("Przekazane argumenty są puste!", assertThrows(IllegalArgumentException.class,
                () -> convert(ClientProcess.start("kurs=9"), "1901-03-05", "")).getMessage(), "no currency given");
    }
}

/*
 * Checks the NBP exchange service bean against NbpRatesServer, a local server loaded with four
 * rates. The service reaches that server through the NbpApiUrl property, which is set before the
 * bean is fetched. The tests read the newest rate on or before a day, the table it came from, and
 * the rates of several currencies at once. After all tests the property is removed and the server
 * closed.
 */
package com.valdador.cuf.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrarex.web.Platform;
import com.valdador.pwfl.tools.NbpRatesServer;
import com.valdador.pwfl.util.SpringContext;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The NBP exchange service (bean exchangeService) against the replacement of the NBP API on localhost. */
class ExchangeServiceTest {

    private static NbpRatesServer nbp;
    private static ExchangeService service;

    @BeforeAll
    static void server() throws Exception {
        Platform.harness();
        // USD gets three table A rates and AFN one table B rate, so finding AFN needs the fallback
        // to table B.
        nbp = new NbpRatesServer().rate("A", "USD", "2024-03-01", 3.98).rate("A", "USD", "2024-03-04", 3.97)
                .rate("A", "USD", "2024-03-12", 3.90).rate("B", "AFN", "2024-03-06", 0.055);
        Shark.getInstance().getProperties().setProperty("NbpApiUrl", nbp.getUrl());
        service = (ExchangeService) SpringContext.getBean("exchangeService");
    }

    @AfterAll
    static void stop() {
        Shark.getInstance().getProperties().remove("NbpApiUrl");
        nbp.close();
    }

    @Test
    void newestRateNotAfterTheDateFromTableAThenB() throws Exception {
        // The day asked falls between the second and third USD rate, so the second one, the newest
        // not after it, is returned. Asking for the exact day of the first rate returns that rate.
        Rate usd = service.getLastNbpExchange("USD", LocalDate.parse("2024-03-10"));
        assertEquals("2024-03-04", usd.getEffectiveDate());
        assertEquals(3.97, usd.getMid());
        RateDto afn = service.getLastNbpExchangeWithTableSymbol("AFN", LocalDate.parse("2024-03-08"));
        assertEquals("B", afn.getTable());
        assertEquals(0.055, afn.getMid());
        assertEquals("2024-03-01", service.getLastNbpExchange("USD", LocalDate.parse("2024-03-01")).getEffectiveDate());
    }

    @Test
    void ratesOfSeveralCurrenciesLeaveOutThoseWithoutARateInTenDays() throws Exception {
        // XYZ has no rate and is missing from the map. AFN's only rate is eight days before the
        // day asked, so it is kept.
        Map<String, Rate> rates = service.getLastNbpExchanges(Set.of("USD", "AFN", "XYZ"), LocalDate.parse("2024-03-14"));
        assertEquals(Set.of("USD", "AFN"), rates.keySet());
        assertEquals(3.90, rates.get("USD").getMid());
        // USD before its first rate gives null. So does AFN when its only rate lies eleven days
        // back, outside the ten-day window.
        assertNull(service.getLastNbpExchange("USD", LocalDate.parse("2024-02-29")));
        assertNull(service.getLastNbpExchange("AFN", LocalDate.parse("2024-03-17")));
    }
}

/*
 * Fills the purchase request tables with fixed rows for the client_w requests, then runs the
 * matching-invoices application on a fresh matching process and checks the variables it sets. The
 * match helper passes a fixed set of parameters plus any extra ones. These name the database, the
 * invoice amount, journal DZ9, and the variables to fill for the request, its lines and the
 * decree. The tests cover one-to-one and partial matches, refusals for a wrong type, supplier or
 * request, a request without reception, and settings that stop the activity.
 */
package com.valdador.cuf.common.invoices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.web.Platform;
import com.valdador.client.ClientProcess;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Matching an invoice (journal number DZ9) to the purchase requests client_w*: what is left of each
 * request line is what was ordered less what was received; other invoices' amounts are shown.
 */
class MatchingInvoicesTest {

    /**
     * The result the tests expect whenever a request does not qualify for matching.
     */
    private static final String NEGATIVE = "Negatywne automatyczne parowanie/matchowanie";

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        // Clears rows left by an earlier run before inserting, so the fixtures start from a known
        // state.
        clean();
        request("client_w1", "A");
        // Type B, which the tests expect to be refused even when the amount fits.
        request("client_w2", "B");
        // Type EM, which the tests expect to be matched.
        request("client_w3", "EM");
        request("client_w5", "A");
        request("client_w6", "A");
        // client_w1: line 1 received and invoiced in full; 300 of line 2 (100 of it invoiced) and 250 of line 3 are left
        line("client_w1", 1, "Papier", "K1", 10, 1000, 10, 1000);
        line("client_w1", 2, "Toner", "K1", 5, 500, 2, 200);
        line("client_w1", 3, "Krzeslo", "K2", 2, 400, 1, 150);
        invoice("client_w1", 1, 10, 1000, "DZ8");
        invoice("client_w1", 2, 1, 100, "DZ8");
        invoice("client_w1", 2, 3, 300, "DZ9");
        // client_w3: line 1 received and invoiced in full, 400 of line 2 left
        line("client_w3", 1, "Papier", "K1", 10, 1000, 10, 1000);
        line("client_w3", 2, "Toner", "K1", 5, 500, 1, 100);
        invoice("client_w3", 1, 10, 1000, "DZ8");
        line("client_w2", 1, "Papier", "K1", 10, 1000, 4, 400);
        // Bare rows: client_w5 gets one line with no reception at all, and client_w6 gets two
        // lines with a reception for the first only.
        Platform.db().update("INSERT INTO pm_cust_purchitems (id_wniosku, nr_linii, ck, ilosc, wartosc_netto) VALUES"
                + " ('client_w5', 1, 'K1', 1, 10), ('client_w6', 1, 'K1', 1, 10), ('client_w6', 2, 'K1', 1, 10)");
        Platform.db().update("INSERT INTO pm_cust_receptions VALUES ('client_w6', 1, 1, 10)");
    }

    /**
     * Every request gets applicant jan, supplier D1 and the same long description, whose first 20
     * characters the tests expect.
     */
    private static void request(String id, String type) {
        Platform.db().update("INSERT INTO pm_cust_purchases (id_wniosku, wnioskujacy, data_wniosku, typ_wniosku, numer_mer, numer_cer,"
                + " waluta, kurs, laczna_wartosc_netto_p, rodzaj_wniosku, id_rodz_wniosku, opis_wniosku, nr_dostawcy) VALUES (?, 'jan',"
                + " '2026-01-10', ?, 'M1', 'C1', 'PLN', 1, 1900, 'Zakup', 'Z1', 'Zakup materialow biurowych na rok', 'D1')", id, type);
    }

    /** A request line of project P1 and what was received of it. */
    private static void line(String id, int line, String article, String ck, double quantity, double value, double receivedQuantity,
            double receivedValue) {
        // The unit price is derived as value divided by quantity, for example 500 / 5 = 100 for
        // the Toner line.
        Platform.db().update("INSERT INTO pm_cust_purchitems (id_wniosku, nr_linii, asortyment, rep_line, ck, product_category, projekt,"
                + " brand, unit, klient, ilosc, jm, cena_jednostkowa, wartosc_netto, region, klient_sagra, przedstawiciel_ph, ekspozycja,"
                + " termin_od, termin_do, symbol_dod_inf) VALUES (?, ?, ?, 'RL1', ?, 'PC', 'P1', 'B', 'U1', 'KL', ?, 'szt', ?, ?, 'R1',"
                + " 'S', 'PH', 'E', '2026-01-01', '2026-12-31', 'SD')", id, line, article, ck, quantity, value / quantity, value);
        // Each line made here gets exactly one reception row with the received quantity and value.
        Platform.db().update("INSERT INTO pm_cust_receptions VALUES (?, ?, ?, ?)", id, line, receivedQuantity, receivedValue);
    }

    private static void invoice(String id, int line, double quantity, double value, String journal) {
        // Invoice rows carry their journal number. Rows of DZ9, the journal being matched, are not
        // counted among the other invoices.
        Platform.db().update("INSERT INTO pm_cust_invoices VALUES (?, ?, ?, ?, ?)", id, line, quantity, value, journal);
    }

    @AfterAll
    static void clean() {
        for (String table : new String[] {"pm_cust_purchases", "pm_cust_purchitems", "pm_cust_receptions", "pm_cust_invoices"}) {
            // The backslash escapes the underscore, which LIKE would otherwise take as any single
            // character, so only ids starting with client_w are deleted.
            Platform.db().update("DELETE FROM " + table + " WHERE id_wniosku LIKE 'client\\_w%'");
        }
    }

    private static Map<String, Object> match(String proposal, double amount, String... more) throws Exception {
        // Extra parameters are appended after these; the last test passes dbName= again to empty
        // the database name.
        String[] parameters = {"dbName=main", "proposalId=" + proposal, "kwotaNettoPln=" + amount, "journalNumber=DZ9",
                "orderTableColumns=z_id;z_data;z_cer;z_mer;z_wnioskujacy;z_typ;z_waluta;z_kurs;z_netto;z_rodzaj;z_id_rodzaju",
                "detailsTableColumns=s_id;s_linia;s_asortyment;s_rep_line;s_ck;s_projekt;s_unit;s_klient;s_kategoria;s_brand;s_ilosc;s_cena;"
                        + "s_netto;s_region;s_ilosc_odebrana;s_wartosc_odebrana;s_ilosc_zafakturowana;s_wartosc_zafakturowana;s_mer;s_cer;"
                        + "s_ilosc_ukryta;s_wartosc_ukryta;s_klient_sagra;s_przedstawiciel;s_ekspozycja;s_od;s_do;s_symbol",
                "iloscZFaktury=ilosc_z_faktury", "wartoscZFaktury=wartosc_z_faktury", "matchingResultVariable=wynik",
                "applicant=wnioskujacy", "description=opis",
                "assigmentTableColumns=d_ck;d_rep_line;d_projekt;d_klient;d_brand;d_kategoria;d_unit;d_region;d_netto;d_cer;d_mer;"
                        + "d_klient_sagra;d_przedstawiciel;d_ekspozycja;d_od;d_do;d_opis"};
        String[] all = new String[parameters.length + more.length];
        System.arraycopy(parameters, 0, all, 0, parameters.length);
        System.arraycopy(more, 0, all, parameters.length, more.length);
        // Runs on a new matching process and returns the variables the application set on it.
        return ClientProcess.run(Kind.APPLICATION, "matching-invoices", ClientProcess.startMatching(), all);
    }

    @Test
    void invoiceOfWhatIsLeftOfTheRequestIsMatchedOneToOne() throws Exception {
        Map<String, Object> matched = match("client_w1", 550, "erpNumber=D1");
        assertEquals("matchowanie 1:1", matched.get("wynik"));
        assertEquals("jan", matched.get("wnioskujacy"));
        // The description is cut to its first 20 characters.
        assertEquals("Zakup materialow biu", matched.get("opis"));
        assertArrayEquals(new Object[] {"client_w1"}, (Object[]) matched.get("z_id"));
        assertArrayEquals(new Object[] {new LocalDate(2026, 1, 10)}, (Object[]) matched.get("z_data"));
        // the lines left open, what is left of them, all of it taken by this invoice
        assertArrayEquals(new Object[] {2L, 3L}, (Object[]) matched.get("s_linia"));
        // s_wartosc_odebrana is expected to hold what is left of each line, the same 300 and 250.
        assertArrayEquals(new Object[] {300.0, 250.0}, (Object[]) matched.get("s_wartosc_odebrana"));
        assertArrayEquals(new Object[] {300.0, 250.0}, (Object[]) matched.get("wartosc_z_faktury"));
        assertArrayEquals(new Object[] {"M1", "M1"}, (Object[]) matched.get("s_mer"));
        // the decree: one row a group of lines (same cost centre, reporting line, project, client, brand, category)
        assertArrayEquals(new Object[] {"K1", "K2"}, (Object[]) matched.get("d_ck"));
        assertArrayEquals(new Object[] {"Papier", "Krzeslo"}, (Object[]) matched.get("d_opis"));
        assertArrayEquals(new Object[] {300.0, 250.0}, (Object[]) matched.get("d_netto"), "what is left of each group");
    }

    @Test
    void invoiceOfPartOfWhatIsLeftIsMatchedWithTheOtherInvoicesShownAndNoDecree() throws Exception {
        // 100 is less than the 550 left, so the match is not one-to-one.
        Map<String, Object> matched = match("client_w1", 100);
        assertEquals("matchowanie", matched.get("wynik"));
        assertArrayEquals(new Object[] {2L, 3L}, (Object[]) matched.get("s_linia"));
        assertArrayEquals(new Object[] {1.0, 0.0}, (Object[]) matched.get("s_ilosc_zafakturowana"), "the invoice of journal DZ8");
        assertArrayEquals(new Object[] {100.0, 0.0}, (Object[]) matched.get("s_wartosc_ukryta"));
        // This invoice takes nothing from the lines, and no decree rows are made.
        assertArrayEquals(new Object[] {0.0, 0.0}, (Object[]) matched.get("wartosc_z_faktury"));
        assertArrayEquals(new Object[] {}, (Object[]) matched.get("d_netto"));
    }

    @Test
    void invoiceOfTheOnlyOpenLineIsMatchedOneToOneWithItsAmount() throws Exception {
        // The only open line of client_w3 has 500 − 100 = 400 left, yet the invoice of 300 still
        // matches one-to-one and all 300 is taken.
        Map<String, Object> matched = match("client_w3", 300);
        assertEquals("matchowanie 1:1", matched.get("wynik"));
        assertArrayEquals(new Object[] {2L}, (Object[]) matched.get("s_linia"));
        assertArrayEquals(new Object[] {300.0}, (Object[]) matched.get("wartosc_z_faktury"));
        assertArrayEquals(new Object[] {300.0}, (Object[]) matched.get("d_netto"));
    }

    @Test
    void requestsOfOtherTypesSuppliersOrWithoutReceptionAreNotMatched() throws Exception {
        // client_w2 has exactly 600 left, but its type B is refused.
        assertEquals(NEGATIVE, match("client_w2", 600).get("wynik"), "type B");
        // D2 differs from the supplier D1 stored on the request.
        assertEquals(NEGATIVE, match("client_w1", 550, "erpNumber=D2").get("wynik"), "another supplier");
        assertEquals(NEGATIVE, match("client_w9", 550).get("wynik"), "no such request");
        Map<String, Object> empty = match("", 550);
        assertEquals(NEGATIVE, empty.get("wynik"), "no request given");
        // With no request given, the line variables are not set at all.
        assertNull(empty.get("s_linia"));
        Map<String, Object> unreceived = match("client_w5", 10);
        // client_w5 has a line but no reception, and header data such as the applicant is still
        // filled.
        assertEquals("brak odbioru", unreceived.get("wynik"));
        assertEquals("jan", unreceived.get("wnioskujacy"));
    }

    @Test
    void inconsistentRequestOrMissingDatabaseStopsTheActivity() throws Exception {
        // client_w6 has two lines but only one reception, which stops the activity with this
        // exception.
        assertEquals("Liczba wierszy w tabeli purchItems nie jest rowna liczbie wierszy w tabeli receptions!",
                assertThrows(IllegalArgumentException.class, () -> match("client_w6", 10)).getMessage());
        String[] noDatabase = {"dbName="};
        // The appended empty dbName is refused with this message.
        assertEquals("Nazwa bazy danych jest pusta!", assertThrows(IllegalArgumentException.class,
                () -> match("client_w1", 550, noDatabase)).getMessage());
    }
}

/*
 * Builds a throwaway order index table pm_idx_pzamowien with text columns, inserts one line for
 * order Z/1, and checks that addSupplierAndGetData returns that line's columns keyed by column
 * name and that getProcessId returns its process id. The table is dropped in finally.
 */
package com.talrarex.CUF.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.web.Platform;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** NotCommonGetData: the lines of an order and its process ids, read from the order index pm_idx_pzamowien. */
class NotCommonGetDataTest {

    @Test
    void orderLinesAndProcessIdsAreRead() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        // Dropped first so a table left by an aborted run cannot make CREATE TABLE fail.
        db.update("DROP TABLE IF EXISTS pm_idx_pzamowien");
        db.update("CREATE TABLE pm_idx_pzamowien (nr_zamowienia VARCHAR(20), nazwa_tab VARCHAR(50), kod_dostawcy_tab VARCHAR(20),"
                + " towar VARCHAR(50), ilosc VARCHAR(20), cena_jednostkowa VARCHAR(20), wartosc_pozycji VARCHAR(20),"
                + " warunek_platnosci VARCHAR(20), processid VARCHAR(50))");
        try {
            db.update("INSERT INTO pm_idx_pzamowien VALUES ('Z/1', 'ACME', 'D1', 'pen', '2', '3', '6', '14 dni', 'proc_1')");
            Map<String, String> order = NotCommonGetData.addSupplierAndGetData(0, 0, "Z/1");
            assertEquals("ACME", order.get("nazwa_tab"));
            assertEquals("6", order.get("wartosc_pozycji"));
            assertEquals("14 dni", order.get("warunek_platnosci"));
            assertEquals(List.of("proc_1"), NotCommonGetData.getProcessId("Z/1"));
        } finally {
            db.update("DROP TABLE pm_idx_pzamowien");
        }
    }
}

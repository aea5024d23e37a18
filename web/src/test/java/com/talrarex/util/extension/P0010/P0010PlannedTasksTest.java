/*
 * Tests the P0010 scheduled tasks by running them through Platform.run with Kind.SCHEDULED_TASK,
 * naming each as a nested class, as Class#method or as Class.method, with key=value parameters.
 * Each test builds its own rows (vouchers, deadlines, user rights, archive documents, receipt
 * source rows), runs the task and checks the resulting database state. The rights test also
 * captures the log4j "ScheduledTask" logger, adding an appender only for the duration of the runs.
 * The receipt import tests check that a stored watermark stops rows from being imported twice and
 * that the processing flag in pm_processdata is back at 0 afterwards.
 */
package com.talrarex.util.extension.P0010;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The P0010 planned tasks, run as the platform's scheduler runs them (by class and method, with their parameters). */
class P0010PlannedTasksTest {

    @BeforeAll
    static void data() throws Exception {
        Plants.load();
    }

    @Test
    void bookedInvoicesAreAcceptedAndTheOthersWait() throws Exception {
        Invoices.forgetEarlier();
        JdbcTemplate db = Platform.db();
        db.update("CREATE SCHEMA IF NOT EXISTS plt_mvx");
        // A voucher table in its own schema; the task looks invoices up here by supplier, invoice
        // number and date.
        db.update("CREATE TABLE IF NOT EXISTS plt_mvx.fpledg (epvono NUMERIC(10), epcono NUMERIC(5), epdivi VARCHAR(10), epsuno VARCHAR(20),"
                + " epsino VARCHAR(30), epivdt VARCHAR(10))");
        db.update("DELETE FROM plt_mvx.fpledg");
        // Both vouchers have the same supplier and date but company 100 and 200, and only the
        // first matches the plant's company.
        db.update("INSERT INTO plt_mvx.fpledg VALUES (4711, 100, 'PLT', 'D1', 'FV/1/2024', '20240105'), (4800, 200, 'PLT', 'D1', 'FV/2/2024', '20240105')");
        // The invoice number carries spaces on both sides, yet it still matches 'FV/1/2024'.
        String booked = Invoices.start("dostawca_id=D1", "numer_faktury= FV/1/2024 ", "data_faktury=20240105", "zaklad=plt_Z1");
        String waiting = Invoices.start("dostawca_id=D1", "numer_faktury=FV/2/2024", "data_faktury=20240105", "zaklad=plt_Z1");
        // Both processes are moved to their check activity, whose ids are checked below.
        String bookedCheck = Invoices.toMovexCheck(booked);
        String waitingCheck = Invoices.toMovexCheck(waiting);

        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.electronic_invoices.PlannedTasks.CloseAccountedDocuments", null);

        assertEquals("closed.completed", db.queryForObject("SELECT state FROM activities WHERE id = ?", String.class, bookedCheck));
        assertEquals("admin", db.queryForObject("SELECT resourceid FROM activities WHERE id = ?", String.class, bookedCheck));
        Map<String, Object> variables = Platform.variables(booked);
        // Voucher 4711 is stored zero-padded to eight digits, as "00004711".
        assertEquals("00004711", variables.get("numer_dowodu"));
        assertEquals("admin", variables.get("osoba_rejestrujaca"));
        // The second invoice's voucher belongs to company 200, so its check stays open and keeps
        // its assignee plt_opis.
        assertTrue(db.queryForObject("SELECT state FROM activities WHERE id = ?", String.class, waitingCheck).startsWith("open"),
                "its plant is of company 100, the voucher of company 200");
        assertEquals(List.of("plt_opis"), db.queryForList("SELECT resourceid FROM assignmentstable WHERE activityid = ?", String.class,
                waitingCheck));
    }

    @Test
    void passedDeadlinesAreNotified() throws Exception {
        String process = Platform.startProcess("customer=plt deadline");
        String activity = Platform.openActivity(process);
        String other = Platform.openActivity(Platform.startProcess("customer=plt later"));
        JdbcTemplate db = Platform.db();
        // One deadline passed a minute ago (60000 ms), the other is an hour ahead (3600000 ms).
        db.update("INSERT INTO deadlines (activity, timelimit) VALUES (?, ?), (?, ?)", activity, System.currentTimeMillis() - 60000, other,
                System.currentTimeMillis() + 3600000);

        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.plannedTask.CheckNotifications#check", null);

        // The notification message ends with the process id in parentheses.
        assertEquals(1, db.queryForObject("SELECT count(*) FROM pm_notifications WHERE receiver = 'admin' AND message LIKE ?", Integer.class,
                "%(" + process + ")"));
        // The passed deadline is removed after notifying; the future one stays.
        assertEquals(0, db.queryForObject("SELECT count(*) FROM deadlines WHERE activity = ?", Integer.class, activity));
        assertEquals(1, db.queryForObject("SELECT count(*) FROM deadlines WHERE activity = ?", Integer.class, other));
    }

    @Test
    void theClassesAUserMayUseAreLogged() throws Exception {
        Plants.dropClasses("plt_rights");
        long read = Archive.documentClass("plt_rights_read");
        long none = Archive.documentClass("plt_rights_none");
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_user_rights WHERE userid = 'plt_akc'");
        // The read class gets 1, the none class gets -1 for itself and 0 for its release right.
        db.update("INSERT INTO pm_user_rights (userid, rightname, value) VALUES ('plt_akc', ?, 1), ('plt_akc', ?, -1), ('plt_akc', ?, 0)",
                "System.Archive.DocClasses." + read, "System.Archive.DocClasses." + none, "System.Archive.DocClasses." + none + ".release");
        List<String> lines = new ArrayList<String>();
        // Collects every rendered message; requiresLayout returns false so no layout has to be
        // set.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Added only around the two runs and removed in finally, so other tests' log output is
        // never collected even if a run throws.
        Logger.getLogger("ScheduledTask").addAppender(appender);
        try {
            Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.plannedTask.RightsTester.checkDocClassRighs", null,
                    "userName=plt_akc");
            Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.plannedTask.RightsTester.checkDocClassRighsForRelease", null,
                    "userName=plt_akc");
        } finally {
            Logger.getLogger("ScheduledTask").removeAppender(appender);
        }
        assertTrue(lines.contains("Klasa dokumentów:" + read + ",plt_rights_read,user:plt_akc,Prawo:1"), lines.toString());
        // The none class is logged with Prawo:0, the value of its release right.
        assertTrue(lines.contains("Klasa dokumentów:" + none + ",plt_rights_none,user:plt_akc,Prawo:0"), lines.toString());
        // Exactly two log lines mention the test classes across both runs, so the class refused
        // with -1 is not logged.
        assertEquals(2, lines.stream().filter(line -> line.contains("plt_rights")).count(), "refused classes are not listed");
    }

    @Test
    void domesticInvoicesNotMarkedElectronicBecomeNonElectronic() throws Exception {
        Platform.harness();
        JdbcTemplate db = Platform.db();
        List<Long> classes = db.queryForList("SELECT id FROM pm_docclasses WHERE docclassname = 'Faktury krajowe' ORDER BY id", Long.class);
        // Reuses the lowest-id existing class of that name, otherwise creates it with both
        // indexes.
        long invoices = classes.isEmpty() ? Archive.documentClass("Faktury krajowe", "Typ faktury", "Numer") : classes.get(0);
        long type = Archive.index(invoices, "Typ faktury");
        long number = Archive.index(invoices, "Numer");
        // Three documents: one typed electronic, one with no type and one typed paper.
        long electronic = Archive.add(invoices, "plt_e.pdf", null, null, Map.of(type, "faktura ELEKTRONICZNA", number, "plt/1")).getId();
        long blank = Archive.add(invoices, "plt_b.pdf", null, null, Map.of(number, "plt/2")).getId();
        long paper = Archive.add(invoices, "plt_p.pdf", null, null, Map.of(type, "papierowa", number, "plt/3")).getId();

        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.P0010UpdateInvoiceTypeIndexValue#update", null);

        // Index values live in table "pm_idx000"+class id, column "idx000"+index id.
        String column = "idx000" + type;
        String table = "pm_idx000" + invoices;
        assertEquals("faktura ELEKTRONICZNA", db.queryForObject("SELECT " + column + " FROM " + table + " WHERE id = ?", String.class, electronic));
        assertEquals("Faktura nieelektroniczna", db.queryForObject("SELECT " + column + " FROM " + table + " WHERE id = ?", String.class, blank));
        assertEquals("Faktura nieelektroniczna", db.queryForObject("SELECT " + column + " FROM " + table + " WHERE id = ?", String.class, paper));
        // The number index of the paper invoice is left unchanged.
        assertEquals("plt/3", db.queryForObject("SELECT idx000" + number + " FROM " + table + " WHERE id = ?", String.class, paper));
    }

    @Test
    void goodsReceiptsAreImportedOnceAsDocuments() throws Exception {
        Platform.harness();
        Plants.dropClasses("plt_PZ");
        // The ":LONG" and ":DOUBLE" suffixes set the type of those indexes.
        long receipts = Archive.documentClass("plt_PZ", "Numer PZ", "Numer pozycji:LONG", "Sztuk przyjętych:DOUBLE", "Osoba przyjmująca",
                "Status", "Nazwa dostawcy");
        JdbcTemplate db = Platform.db();
        db.update("CREATE TABLE IF NOT EXISTS plt_pz_source (numerDokumentuPZ VARCHAR(20), numerZamowienia VARCHAR(20), numerLinii INTEGER,"
                + " dokumentTransportowy VARCHAR(50), liczbaSztuk NUMERIC(10,2), jednostkaMiary VARCHAR(5), osobaOdpowiedzialna VARCHAR(20),"
                + " nowyWarunekImportu BIGINT, dataUtworzenia VARCHAR(8), godzinaUtworzenia VARCHAR(6), dataTransakcji VARCHAR(8),"
                + " numerPrzedmiotu VARCHAR(20), nazwaPrzedmiotu VARCHAR(50), numerDostawcy VARCHAR(20), nazwaDostawcy VARCHAR(50),"
                + " cenaJednostkowa NUMERIC(10,2), wartoscPrzyjecia NUMERIC(10,2), wagaPrzyjecia NUMERIC(10,2), fabryka VARCHAR(10),"
                + " numerumowy VARCHAR(20), zaklad VARCHAR(10), oddzial VARCHAR(10))");
        db.update("DELETE FROM plt_pz_source");
        // Two receipt rows with watermarks 11 and 12; responsible person 901 has a login mapped
        // below, 999 has none.
        db.update("INSERT INTO plt_pz_source VALUES ('PZ1', 'Z1', 1, 'WZ;7', 5, 'szt', '901', 11, '20240105', '83015', '20240106', 'P1',"
                + " 'Kabel', 'D1', 'Acme', 2.5, 12.5, 1, 'F1', 'U1', 'plt_Z1', 'PLT'), ('PZ2', 'Z1', 2, ' ', 3, 'kg', '999', 12, '20240105',"
                + " '101500', '', 'P2', 'Drut', 'D1', 'Acme', 1, 3, 3, 'F1', 'U1', 'plt_Z1', 'PLT')");
        // The doubled backslash leaves plt\_% in SQL, so the underscore matches literally.
        db.update("DELETE FROM pm_usernumber WHERE userid LIKE 'plt\\_%'");
        db.update("INSERT INTO pm_usernumber (userid, usernumber) VALUES ('plt_buyer', '901')");
        db.update("DELETE FROM pm_cust_swd_pzimportinfo WHERE company = 'pltC'");
        // The processing flag starts at 0; it is expected back at 0 after the runs.
        db.update("UPDATE pm_processdata SET sprocessfieldvalue = '0' WHERE sprocessfieldname = 'przetwarzanieAutomatycznePzMSSQL'");
        // Stored under "P0010."+source id+".ZapytaniePz"; here the SQL is wrapped in double
        // quotes, while the next test's is not, so both forms are read.
        Shark.getInstance().getProperties().setProperty("P0010.plt.ZapytaniePz", "\"SELECT * FROM plt_pz_source WHERE oddzial = '$divison$'"
                + " AND nowyWarunekImportu > warunekImportu ORDER BY nowyWarunekImportu\"");

        // Two runs: the second must find nothing newer than the watermark left by the first.
        for (int run = 0; run < 2; run++) {
            Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.P0010AutomaticMSSQLPzImporting.automaticProcess", null,
                    "sSourceId=plt", "sCompany=pltC", "sDivision=PLT", "sKlasa=plt_PZ");
        }

        String table = "pm_idx000" + receipts;
        List<Map<String, Object>> documents = db.queryForList("SELECT * FROM " + table + " ORDER BY idx000" + Archive.index(receipts, "Numer PZ"));
        assertEquals(2, documents.size(), "the second run finds nothing newer than the watermark");
        assertEquals("PZ1", documents.get(0).get("idx000" + Archive.index(receipts, "Numer PZ")));
        assertEquals(1L, ((Number) documents.get(0).get("idx000" + Archive.index(receipts, "Numer pozycji"))).longValue());
        // Number 901 is replaced by its login from pm_usernumber.
        assertEquals("plt_buyer", documents.get(0).get("idx000" + Archive.index(receipts, "Osoba przyjmująca")), "the receiver's number made his login");
        assertEquals("999", documents.get(1).get("idx000" + Archive.index(receipts, "Osoba przyjmująca")), "an unknown number stays");
        // The second receipt's Status is "Niepodłączona".
        assertEquals("Niepodłączona", documents.get(1).get("idx000" + Archive.index(receipts, "Status")));
        byte[] pdf = db.queryForObject("SELECT data FROM pm_files WHERE id = ?", byte[].class, documents.get(0).get("fileid"));
        // The stored file starts with the PDF signature "%PDF".
        assertEquals("%PDF", new String(pdf, 0, 4));
        // A single watermark row holds 12, the highest nowyWarunekImportu imported.
        assertEquals(List.of(12L), db.queryForList("SELECT czasimportu FROM pm_cust_swd_pzimportinfo WHERE company = 'pltC'", Long.class));
        assertEquals("0", db.queryForObject("SELECT sprocessfieldvalue FROM pm_processdata WHERE sprocessfieldname = 'przetwarzanieAutomatycznePzMSSQL'",
                String.class), "the lock is let go");
        // Each receipt line gets its own file.
        assertFalse(documents.get(0).get("fileid").equals(documents.get(1).get("fileid")));
    }

    @Test
    void aReceiptWithEmptyColumnsIsImportedAndMovesTheWatermark() throws Exception {
        Platform.harness();
        Plants.dropClasses("plt_PZN");
        long receipts = Archive.documentClass("plt_PZN", "Numer PZ");
        JdbcTemplate db = Platform.db();
        db.update("DELETE FROM pm_cust_swd_pzimportinfo WHERE company = 'pltN'");
        db.update("UPDATE pm_processdata SET sprocessfieldvalue = '0' WHERE sprocessfieldname = 'przetwarzanieAutomatycznePzMSSQL'");
        // Every source column except the document number and the watermark, each selected below as
        // NULL.
        String nulls = "numerZamowienia numerLinii dokumentTransportowy liczbaSztuk jednostkaMiary osobaOdpowiedzialna dataUtworzenia"
                + " godzinaUtworzenia dataTransakcji numerPrzedmiotu nazwaPrzedmiotu numerDostawcy nazwaDostawcy cenaJednostkowa"
                + " wartoscPrzyjecia wagaPrzyjecia fabryka numerumowy zaklad oddzial";
        // Expands to SELECT 'PZ9' AS numerDokumentuPZ, 21 AS nowyWarunekImportu, NULL AS
        // numerZamowienia, NULL AS numerLinii and so on, one row only while the watermark is below
        // 21.
        Shark.getInstance().getProperties().setProperty("P0010.pltn.ZapytaniePz", "SELECT 'PZ9' AS numerDokumentuPZ, 21 AS nowyWarunekImportu, "
                + "NULL AS " + String.join(", NULL AS ", nulls.split(" ")) + " WHERE 21 > warunekImportu");

        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.util.extension.P0010.P0010AutomaticMSSQLPzImporting.automaticProcess", null,
                "sSourceId=pltn", "sCompany=pltN", "sDivision=PLT", "sKlasa=plt_PZN");

        // A row with only its number and watermark set is still imported as one file.
        assertEquals(1, db.queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class, receipts));
        // The watermark moves to 21 even though every other column was NULL.
        assertEquals(List.of(21L), db.queryForList("SELECT czasimportu FROM pm_cust_swd_pzimportinfo WHERE company = 'pltN'", Long.class));
    }
}

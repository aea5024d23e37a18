/*
 * Runs each P0010 tool-agent application through Plants.runTool with hand-written actual
 * parameters and checks the values it writes back, either in the returned parameter array or in
 * process variables. Plants.load seeds the users, units and plants once, before all tests. Tests
 * that need a process start one of the invoice definition with Invoices.start. Those touching
 * document classes, templates, the external ledger schema, the PRN directory or SMTP prepare them
 * inline first.
 */
package com.talrarex.util.extension.P0010;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The P0010 tool-agent applications, run by the engine's tool agent with the activity's actual
 * parameters (a variable id, PROCESS_ID, ACTIVITY_ID, TRANSACTION or a literal; outputs given as a
 * name that is no variable come back in the parameters).
 */
class P0010ApplicationsTest {

    @BeforeAll
    static void data() throws Exception {
        Plants.load();
    }

    /**
     * Prefixes the package, so callers name only the class path below com.talrarex.util.extension;
     * the values come back in the order of the actuals, so index i of the result belongs to the
     * i-th actual.
     */
    private static Object[] tool(String application, String processId, String activityId, String... actuals) {
        AppParameter[] parameters = Plants.runTool("com.talrarex.util.extension." + application, processId, activityId, Arrays.asList(actuals));
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Only the_value is kept, so the asserts compare plain values, and their Java types
            // matter (Integer, Long, Double or String).
            values[i] = parameters[i].the_value;
        }
        return values;
    }

    @Test
    void userRole() {
        assertEquals("TAK", tool("P0010.CheckUserRole", null, null, "plt_szef", "MANAGER_fabryki", "out")[2]);
        assertEquals("NIE", tool("P0010.CheckUserRole", null, null, "plt_opis", "manager_fabryki", "out")[2]);
    }

    @Test
    void superiorsRole() {
        assertEquals("manager_fabryki", tool("P0010CheckSuperiorRole", null, null, "plt_p_opis", "out")[1]);
        // With no superior the output slot becomes an empty string, not null.
        assertEquals("", tool("P0010CheckSuperiorRole", null, null, "plt_p_dyr", "out")[1], "no superior");
    }

    @Test
    void repeatCount() {
        // Input "3" comes back as the Integer 4, not as a string.
        assertEquals(4, tool("P0010.P0010IncRepeatCount", null, null, "3", "out")[1]);
        // A non-numeric input leaves the output slot holding the text it was given.
        assertEquals("kept", tool("P0010.P0010IncRepeatCount", null, null, "x", "kept")[1], "not a number: only logged");
    }

    @Test
    void passToSuperior() {
        assertEquals("plt_szef", tool("P0010.P0010PassToSuperior", null, null, "plt_opis")[0]);
        // The chain shown here is plt_opis to plt_szef, and plt_szef gets null.
        assertNull(tool("P0010.P0010PassToSuperior", null, null, "plt_szef")[0], "the top has no superior");
    }

    @Test
    void orderParameters() {
        // The user comes back first, followed by three outputs: the unit, an empty value and
        // zlecenie; for an unknown user both outputs are empty strings.
        assertEquals(Arrays.asList("plt_opis", Plants.UNIT, "", "zlecenie"),
                Arrays.asList(tool("P0010.P0010GetOrderParams", null, null, "plt_opis", "o1", "o2", "o3")));
        assertEquals(Arrays.asList("plt_nobody", "", ""), Arrays.asList(tool("P0010.P0010GetOrderParams", null, null, "plt_nobody", "o1", "o2")));
    }

    @Test
    void plantsList() {
        // The plants come back newline-separated; the check only needs plt_Z2 to follow plt_Z1
        // directly, wherever they are in the list.
        String list = (String) tool("P0010.P0010GetListOddzialow", null, null, "out")[0];
        List<String> plants = Arrays.asList(list.split("\n"));
        assertTrue(plants.indexOf("plt_Z1") >= 0 && plants.indexOf("plt_Z2") == plants.indexOf("plt_Z1") + 1, list);
    }

    @Test
    void descriptionLinesByColumn() {
        // Each quoted "" is a literal, so the four output slots start empty; values of one column
        // are joined with a newline, as 401-01 and 401-02 show, and a column without data stays
        // empty.
        Object[] out = tool("P0010.P0010GetInvoiceDescriptionData", null, null, "plt_Z1", "Biuro", "\"\"", "\"\"", "\"\"", "\"\"");
        assertEquals("401-01\n401-02", out[2]);
        assertEquals("MPK-7", out[3]);
        assertEquals("W1", out[4]);
        assertEquals("", out[5]);
    }

    @Test
    void plantInformation() {
        // The outputs start at index 3; index 5 is a Long count, and indexes 6 to 10 hold the
        // remaining fields in order, with the categories again joined by a newline.
        Object[] out = tool("P0010.P0010GetOddzialInfo", null, null, "plt_Z1", "Biuro", "plt_opis", "o1", "o2", "o3", "o4", "o5", "o6", "o7", "o8");
        assertEquals(Plants.UNIT, out[3]);
        assertEquals("plt_akc;plt_dod", out[4], "the describers of the category's positions");
        assertEquals(3L, out[5]);
        assertEquals(Arrays.asList("100", "PLT", "plt_mvx", "Biuro\nPaliwo", "plt_opis"), Arrays.asList(out).subList(6, 11));
    }

    private static Object[] acceptancePath(String category, double amount) {
        return tool("P0010.P0010GetAcceptancePath", null, null, "plt_opis", Plants.UNIT, "plt_Z1", category, String.valueOf(amount), "o1",
                "o2", "o3", "o4");
    }

    @Test
    void acceptancePathByAmountAsTheAutomaticActivity() throws Exception {
        // Starting this process runs its automatic activity, so the results are read afterwards
        // from the variables wynik to wynik4 and not from a tool return.
        String process = Platform.startProcessOf("p0010_invoices.xpdl", "plt_sciezka", "osoba_opisujaca=plt_opis", "zaklad=plt_Z1",
                "kategoria=Biuro", "kwota_brutto=1500");
        Map<String, Object> variables = Platform.variables(process);
        assertEquals("7", variables.get("wynik3"), "at or above the threshold");
        assertEquals("plt_akc", variables.get("wynik"));
        assertEquals("plt_dod", variables.get("wynik2"), "the additional acceptor of code 7");
        assertEquals("plt_dyr", variables.get("wynik4"));
        // Once the automatic step is done, the open activity is akceptacja, which shows that the
        // process moved on with the computed path.
        assertEquals("akceptacja", Platform.db().queryForObject("SELECT activitydefinitionid FROM activities WHERE id = ?", String.class,
                Platform.openActivity(process)));
    }

    @Test
    void acceptancePathCodes() throws Exception {
        // Quoted actuals are literals and bare ones are variable ids, so kwota_brutto is read from
        // the process and the outputs land in wynik to wynik4.
        String small = Invoices.start("kwota_brutto=-400");
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GetAcceptancePath", small, null,
                Arrays.asList("\"plt_opis\"", "\"" + Plants.UNIT + "\"", "plt_Z1", "Biuro", "kwota_brutto", "wynik", "wynik2", "wynik3", "wynik4"));
        Map<String, Object> variables = Platform.variables(small);
        assertEquals("3", variables.get("wynik3"), "the amount counts without its sign");
        assertEquals("plt_akc", variables.get("wynik"));
        assertNull(variables.get("wynik2"));
        // With category Paliwo, 600 yields code 8 with the describer's superior as acceptor, while
        // 100 in the same category yields code 2.
        String fuel = Invoices.start("kwota_brutto=600");
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GetAcceptancePath", fuel, null,
                Arrays.asList("\"plt_opis\"", "\"" + Plants.UNIT + "\"", "plt_Z1", "Paliwo", "kwota_brutto", "wynik", "wynik2", "wynik3", "wynik4"));
        variables = Platform.variables(fuel);
        assertEquals("8", variables.get("wynik3"));
        assertEquals("plt_szef", variables.get("wynik"), "the describer's superior");
        assertEquals("plt_dod", variables.get("wynik2"));
        String cheap = Invoices.start("kwota_brutto=100");
        Plants.runTool("com.talrarex.util.extension.P0010.P0010GetAcceptancePath", cheap, null,
                Arrays.asList("\"plt_opis\"", "\"" + Plants.UNIT + "\"", "plt_Z1", "Paliwo", "kwota_brutto", "wynik", "wynik2", "wynik3", "wynik4"));
        assertEquals("plt_dyr", Platform.variables(cheap).get("wynik"), "code 2: the unit's director");
    }

    @Test
    void personToAccept() {
        // Code 5 returns its inputs, puts plt_szef, the superior of plt_opis, in slot 3 and ends
        // with NIE; code 6 puts the third actual there; code 7 also takes a plant and a category
        // and yields plt_dod.
        assertEquals(Arrays.asList("5", "plt_opis", "plt_dyr", "plt_szef", "NIE"),
                Arrays.asList(tool("P0010.P0010GetPersonToAccept", null, null, "5", "plt_opis", "plt_dyr", "o1", "o2")));
        assertEquals("plt_dyr", tool("P0010.P0010GetPersonToAccept", null, null, "6", "plt_opis", "plt_dyr", "o1")[3]);
        assertEquals("kept", tool("P0010.P0010GetPersonToAccept", null, null, "2", "plt_opis", "plt_dyr", "kept")[3], "other codes leave it");
        assertEquals("plt_dod", tool("P0010.P0010GetPersonToAccept", null, null, "7", "plt_opis", "plt_dyr", "o1", "o2", "plt_Z1", "Biuro")[3]);
    }

    @Test
    void electronicInvoicesAreNumberedByDay() throws Exception {
        // The expected id is E/, today's date and a four-digit counter; the second call's
        // differently cased type still takes the next number, one above the first.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String first = (String) tool("P0010.GenerateDocumentId", null, null, "\"\"", "Faktura elektroniczna")[0];
        String second = (String) tool("P0010.GenerateDocumentId", null, null, "\"\"", "faktura ELEKTRONICZNA")[0];
        assertTrue(first.matches("E/" + day + "/\\d{4}"), first);
        assertEquals(Integer.parseInt(first.substring(first.length() - 4)) + 1, Integer.parseInt(second.substring(second.length() - 4)));
        assertEquals("E/1", tool("P0010.GenerateDocumentId", null, null, "E/1", "Faktura elektroniczna")[0], "a number stays");
    }

    @Test
    void otherInvoicesAreNumberedByTheUploadersUnit() throws Exception {
        Platform.harness();
        // Query Q2 replaces $lokalizacja_skan$ with a unit name and returns that unit's
        // upper-cased symbol, which the assert below expects as the id's prefix, PLT_OU.
        Platform.db().update("DELETE FROM pm_cust_template_queries WHERE query_id = 'Q2'");
        Platform.db().update("INSERT INTO pm_cust_template_queries (query_id, query, dnsname, dbpassword) VALUES ('Q2', ?, 'local', 'x')",
                "SELECT upper(organizationalunitsymbol) AS prefix FROM pm_organizationalunits WHERE organizationalunitname = '$lokalizacja_skan$'");
        Plants.dropClasses("plt_skany");
        long scans = Archive.documentClass("plt_skany");
        String process = Invoices.start();
        String activity = Platform.openActivity(process);
        // One scan file has plt_opis as uploader but no process link; the second is linked through
        // Archive.add and gets the same uploader afterwards.
        Platform.db().update("INSERT INTO pm_files (docclassid, filename, uploader) VALUES (?, 'plt_scan.pdf', 'plt_opis')", scans);
        Archive.add(scans, "plt_scan2.pdf", process, activity, Map.of());
        Platform.db().update("UPDATE pm_files SET uploader = 'plt_opis' WHERE filename = 'plt_scan2.pdf' AND docclassid = ?", scans);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The bare names lokalizacja and DocIds are variables, and PROCESS_ID and ACTIVITY_ID are
        // replaced by the running ids.
        Object[] out = tool("P0010.GenerateDocumentId", process, activity, "\"\"", "Faktura", "lokalizacja", "DocIds", "PROCESS_ID", "ACTIVITY_ID");
        assertTrue(((String) out[0]).matches("PLT_OU/" + day + "/\\d{4}"), (String) out[0]);
        assertEquals(Plants.UNIT, Platform.variables(process).get("lokalizacja"), "the uploader's unit is kept as the location");
        assertEquals("Błąd konfiguracji", tool("P0010.GenerateDocumentId", null, null, "\"\"", "Faktura")[0], "no location, no document");
    }

    @Test
    void theOldestDocumentOfTheClassIsDeleted() throws Exception {
        Plants.dropClasses("plt_metr");
        long cards = Archive.documentClass("plt_metryczka");
        long others = Archive.documentClass("plt_metr_inne");
        String process = Invoices.start();
        String activity = Platform.openActivity(process);
        long older = Archive.add(cards, "plt_m1.pdf", process, activity, Map.of()).getFile().getId();
        long newer = Archive.add(cards, "plt_m2.pdf", process, activity, Map.of()).getFile().getId();
        long other = Archive.add(others, "plt_o.pdf", process, activity, Map.of()).getFile().getId();
        // Backdating makes older one hour older than newer, and other two hours older; other is
        // the oldest file overall but belongs to a different class, so it must stay linked.
        Platform.db().update("UPDATE pm_files SET created = created - interval '1 hour' WHERE id = ?", older);
        Platform.db().update("UPDATE pm_files SET created = created - interval '2 hour' WHERE id = ?", other);

        tool("P0010.P0010DeleteMetryczka", process, activity, "DocIds", "plt_metryczka", "PROCESS_ID", "ACTIVITY_ID");

        JdbcTemplate db = Platform.db();
        assertEquals(List.of(newer, other), db.queryForList("SELECT fileid FROM pm_process_documents WHERE processid = ? ORDER BY fileid",
                Long.class, process));
        // The file row itself is gone, not just its link to the process.
        assertEquals(0, db.queryForObject("SELECT count(*) FROM pm_files WHERE id = ?", Integer.class, older));
    }

    @Test
    void orderDocumentFromATemplate() throws Exception {
        Plants.dropClasses("plt_zlecenia");
        long orders = Archive.documentClass("plt_zlecenia");
        File template = File.createTempFile("plt_zlecenie", ".xml");
        // The template uses both {Label^LABEL;process.variable} fields and an inline @variable@;
        // the assert looks for each of the three rendered values in the PDF text.
        Files.write(template.toPath(), "<title>{Zlecenie^LABEL;process.numer_faktury}</title>{Zaklad:^LABEL;process.zaklad}<section>@dostawca_id@"
                .getBytes(StandardCharsets.UTF_8));
        Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_zlecenie'");
        Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_zlecenie', ?)", template.getPath());
        String process = Invoices.start("numer_faktury=Z/7", "zaklad=plt_Z1", "dostawca_id=D9");
        String activity = Platform.openActivity(process);

        // TRANSACTION, PROCESS_ID and ACTIVITY_ID are filled in by the tool agent; the template
        // name and the target document class follow them.
        tool("P0010.P0010GenerateZlecenie", process, activity, "TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "plt_zlecenie", "plt_zlecenia");

        List<Map<String, Object>> files = Platform.db().queryForList("SELECT f.filename, f.data FROM pm_files f JOIN pm_process_documents d"
                + " ON d.fileid = f.id WHERE d.processid = ?", process);
        assertEquals(1, files.size());
        assertEquals("plt_zlecenie.pdf", files.get(0).get("filename"));
        // PDFBox extracts the text from the stored bytes, so the rendered values can be searched.
        String pdf = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load((byte[]) files.get(0).get("data")));
        assertTrue(pdf.contains("Zlecenie Z/7") && pdf.contains("Zaklad: plt_Z1") && pdf.contains("D9"), pdf);
    }

    @Test
    void ledgerCardFromMovex() throws Exception {
        JdbcTemplate db = Platform.db();
        db.update("CREATE SCHEMA IF NOT EXISTS plt_mvx");
        db.update("CREATE TABLE IF NOT EXISTS plt_mvx.fgledg (egvono VARCHAR(20), egcono VARCHAR(5), egdivi VARCHAR(10), egyea4 INTEGER,"
                + " egait1 VARCHAR(20), egait2 VARCHAR(20), egait3 VARCHAR(20), egait4 VARCHAR(20), egait5 VARCHAR(20), egait6 VARCHAR(20),"
                + " egait7 VARCHAR(20), egvtxt VARCHAR(50), egvtcd VARCHAR(10), egacam VARCHAR(20), egdbcr VARCHAR(5))");
        db.update("DELETE FROM plt_mvx.fgledg");
        // Two rows of voucher 77 for 2024 and a third, account 999, for 2004; the assert expects
        // the PDF to show the first two accounts and to leave out 999.
        db.update("INSERT INTO plt_mvx.fgledg VALUES ('77', '100', 'PLT', 2024, '401', 'K1', '', '', '', '', '', 'Biuro', 'V23', '100.00', 'D'),"
                + " ('77', '100', 'PLT', 2024, '221', 'K2', '', '', '', '', '', 'VAT', 'V23', '23.00', 'D'),"
                + " ('77', '100', 'PLT', 2004, '999', '', '', '', '', '', '', 'stary', '', '1', 'C')");
        Plants.dropClasses("plt_metryczki");
        long cards = Archive.documentClass("plt_metryczki");
        File template = File.createTempFile("plt_metryczka", ".xml");
        Files.write(template.toPath(), "{Konta^LABEL;movex.EGAIT1}<section>{Kwoty^LABEL;movex.EGACAM}".getBytes(StandardCharsets.UTF_8));
        db.update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_metryczka'");
        db.update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_metryczka', ?)", template.getPath());
        String process = Invoices.start("zaklad=plt_Z1");
        String activity = Platform.openActivity(process);

        tool("P0010.P0010GenerateMetryczka", process, activity, "TRANSACTION", "PROCESS_ID", "ACTIVITY_ID", "100", "PLT", "plt_mvx", "77",
                "plt_metryczka", "plt_metryczki");

        byte[] data = db.queryForObject("SELECT f.data FROM pm_files f JOIN pm_process_documents d ON d.fileid = f.id WHERE d.processid = ?",
                byte[].class, process);
        String pdf = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.pdmodel.PDDocument.load(data));
        assertTrue(pdf.contains("401") && pdf.contains("221") && !pdf.contains("999"), pdf);
    }

    @Test
    void invoiceHeaderFromMovex() throws Exception {
        JdbcTemplate db = Platform.db();
        db.update("CREATE SCHEMA IF NOT EXISTS plt_mvx");
        // the supplier ledger, its first columns as the booking check's test makes them
        db.update("DROP TABLE IF EXISTS plt_mvx.fpledg");
        db.update("CREATE TABLE plt_mvx.fpledg (epvono NUMERIC(10), epcono NUMERIC(5), epdivi VARCHAR(10), epsuno VARCHAR(20), epsino VARCHAR(30),"
                + " epivdt VARCHAR(10), epcuam NUMERIC(12,2), epcucd VARCHAR(3), eparat NUMERIC(10,4), epvtam NUMERIC(12,2), eprgdt VARCHAR(9),"
                + " epacdt VARCHAR(8), epdudt VARCHAR(8), eppyme VARCHAR(10))");
        db.update("CREATE TABLE IF NOT EXISTS plt_mvx.cidmas (idcono NUMERIC(5), idsuno VARCHAR(20), idsunm VARCHAR(50), idvrno VARCHAR(20))");
        db.update("DELETE FROM plt_mvx.cidmas");
        // The rows have padded values, negative amounts and dates as yyyyMMdd, one with a trailing
        // blank; the asserts expect ' D1 ' trimmed to D1, -123 returned as 123 and dates as
        // yyyy-MM-dd.
        db.update("INSERT INTO plt_mvx.fpledg VALUES (555, 100, 'PLT', ' D1 ', 'FV/9', '20240105', -123.00, 'EUR', 4.5, -23.00, '20240107 ',"
                + " '20240110', '20240205', 'PRZELEW'), (556, 100, 'PLT', 'D2', 'FV/10', '', -1, 'PLN', 1, 0, '', '', '', '')");
        db.update("INSERT INTO plt_mvx.cidmas VALUES (100, ' D1 ', 'Fabryka " + (char) 164 + "ka', ' 123 '), (100, 'D2', 'Inny', '9')");
        Object[] out = tool("P0010.P0010GetMovexData", null, null, "100", "PLT", "plt_mvx", "555", "o4", "o5", "o6", "o7", "o8", "o9", "o10", "o11",
                "o12", "o13", "o14", "o15", "o16", "o17", "o18", "o19", "plt_opis", "o21");
        assertEquals(Arrays.asList("555", "D1", "Fabryka ąka", "123", 100.0, 123.0, 23.0, "EUR", 4.5, "FV/9", "2024-01-05", "2024-01-10",
                "2024-01-07"), Arrays.asList(out).subList(3, 16));
        // Amounts at rate 4.5: 100 * 4.5 = 450, 23 * 4.5 = 103.5 and 123 * 4.5 = 553.5; they are
        // compared with a tolerance because they are doubles.
        assertEquals(450.0, (Double) out[16], 1e-9);
        assertEquals(103.5, (Double) out[17], 1e-9);
        assertEquals(553.5, (Double) out[18], 1e-9);
        assertEquals("2024-02-05", out[19]);
        assertEquals("PRZELEW", out[21]);
    }

    @Test
    void prnLinesAreAppendedInGroups() throws Exception {
        // The folder comes from the engine's P0010.PRNDirectory property and is created if
        // missing; a nanoTime prefix gives each run a new file.
        File folder = new File(Shark.getInstance().getProperties().getProperty("P0010.PRNDirectory"));
        folder.mkdirs();
        String prefix = "pltprn" + System.nanoTime();
        String[] variables = {"plik_prn=" + prefix, "data_faktury=2024-01-05", "data_platnosci=2024/02/05", "data_ksiegowania=2024-01-10",
            "kwota_netto=100.004", "kwota_brutto=123.006", "vat=23", "kurs_waluty=1", "waluta=PLN", "dostawca_id=D1", "numer_faktury=FV/9",
            "kod_vat=pltv23", "osoba_opisujaca=dom/plt_opis", "metoda_platnosci=PRZ", "nr_rachunku=PL61", "data_wplywu=2024-01-07",
            "kraj_dostawcy=PL", "zaklad=PLT_Z3", "konto_preliminarne=490"};
        String first = Invoices.start(variables);
        String second = Invoices.start(variables);
        // Both processes carry the same plik_prn, so the second run appends to the file the first
        // one created.
        tool("P0010.electronic_invoices.GeneratePrnFile", first, null, "TRANSACTION", "PROCESS_ID", "ACTIVITY_ID");
        tool("P0010.electronic_invoices.GeneratePrnFile", second, null, "TRANSACTION", "PROCESS_ID", "ACTIVITY_ID");

        List<String> lines = Files.readAllLines(new File(folder, prefix + ".prn").toPath());
        assertEquals(6, lines.size(), lines.toString());
        // Each run writes one group of three lines, starting I1, I2 and I3.
        assertEquals(List.of("I1", "I2", "I3", "I1", "I2", "I3"), lines.stream().map(line -> line.substring(0, 2)).toList());
        assertTrue(lines.get(0).contains("FV/9") && lines.get(0).contains("D1"), lines.get(0));
        assertTrue(lines.get(2).contains("221-23"), "the VAT line's account: " + lines.get(2));
        // Characters 2 to 10 are equal in both groups, while characters 11 to 18 hold a group
        // counter that goes from 00000001 to 00000002.
        assertEquals(lines.get(0).substring(2, 11), lines.get(3).substring(2, 11), "one run of the file");
        assertEquals("00000001", lines.get(0).substring(11, 19));
        assertEquals("00000002", lines.get(3).substring(11, 19), "the next group");
        // The dates are also written back to the variables as yyyyMMdd, from the inputs 2024/02/05
        // and 2024-01-05.
        assertEquals("20240205", Platform.variables(first).get("data_platnosci"));
        assertEquals("20240105", Platform.variables(first).get("data_faktury"));
    }

    @Test
    void mailToUsersAndAddressesWithTheDocuments() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket frees it for
        // GreenMail to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", "smtp"));
        mail.start();
        try {
            // Points the engine's mail handler at the local GreenMail server before any mail is
            // sent.
            Shark.getInstance().getProperties().setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(port));
            File template = File.createTempFile("plt_mail", ".html");
            Files.write(template.toPath(), "Faktura @numer_faktury@ czeka: @processHistory@".getBytes(StandardCharsets.UTF_8));
            Platform.db().update("DELETE FROM pm_doctemplates WHERE templatename = 'plt_mail'");
            Platform.db().update("INSERT INTO pm_doctemplates (templatename, templatepath) VALUES ('plt_mail', ?)", template.getPath());
            Plants.dropClasses("plt_mail");
            long attachments = Archive.documentClass("plt_mail_zal");
            long file = Archive.add(attachments, "plt_zal.pdf", null, null, Map.of()).getFile().getId();
            // DocIds holds the attachment's file id in the first process and is empty in the
            // second.
            String process = Invoices.start("numer_faktury=FV/5", "DocIds=" + file);
            String second = Invoices.start("numer_faktury=FV/6", "DocIds=");

            // The recipients are comma-separated, a user name and a plain address, so this run
            // sends two messages; the last actual names the class whose documents are attached.
            tool("P0010.SendMail", process, null, "TRANSACTION", "ACTIVITY_ID", "PROCESS_ID", "plt_akc,ext@plt.example", "plt_mail",
                    "Faktura @numer_faktury@", "plt_mail_zal");
            tool("P0010.SendMail", second, null, "TRANSACTION", "ACTIVITY_ID", "PROCESS_ID", "plt_dod", "plt_mail", "Faktura @numer_faktury@");

            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(3, received.length, "the second run mails only its own recipient");
            assertEquals("Faktura FV/5", received[0].getSubject());
            String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(received[0]);
            // @processHistory@ becomes a link to the process history page on localhost:8080.
            assertTrue(body.contains("Faktura FV/5 czeka: http://localhost:8080/ShowProcessHistory.do?ProcessId=" + process), body);
            assertTrue(((MimeMultipart) received[0].getContent()).getCount() > 1, "with the attachment");
            // The user plt_dod receives the mail at the address stored for that user.
            assertEquals("plt_dod@plt.example", received[2].getAllRecipients()[0].toString());
            assertEquals("Faktura FV/6", received[2].getSubject());
        } finally {
            mail.stop();
        }
    }
}

/*
 * Drives several servlets through the in-process platform: a check of required appendices, a data
 * chooser validator, a plant category list, a purchase order reader over a mimic schema, and the
 * scheduled task servlet together with its scheduler. Two public helpers create document classes
 * and stored documents, and other test classes reuse them. Most tests seed their own rows first,
 * deleting old ones, so they can be rerun against the same database. The validator test depends on
 * a counter kept by the chooser class to tell real chooser calls from cached answers.
 */
package com.talrarex.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.enhydra.shark.CoreFixture;
import com.talrarex.util.scheduledTasks.ScheduledTaskScheduler;
import com.talrarex.web.Platform;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The servlets of 003_com core. */
public class CoreServletsTest {

    @BeforeAll
    static void data() throws Exception {
        // Creates the fixture users that the processes and documents below run as.
        CoreFixture.users();
    }

    /** A document class of that name (the first one, made when missing). */
    public static Long docClass(String name) {
        // The insert only runs when no class of that name exists, so repeated calls add no rows.
        // If duplicates already exist, min(id) settles on the earliest one.
        Platform.db().update("INSERT INTO pm_docclasses (docclassname) SELECT ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM pm_docclasses WHERE docclassname = ?)", name, name);
        return Platform.db().queryForObject("SELECT min(id) FROM pm_docclasses WHERE docclassname = ?", Long.class, name);
    }

    /** Stores a document of the class with that text; returns its file id. */
    public static Long document(Long docClassId, String fileName, String text) {
        // addDocument runs inside a transaction taken from the Spring context. The template
        // commits when the callback returns and rolls back if it throws. The file's id is
        // returned, not the document's.
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> {
            DocumentDefinition definition = new DocumentDefinition();
            definition.setDocumentClassId(docClassId);
            definition.setFileName(fileName);
            definition.setUserName("core_user");
            definition.setInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
            return document.getFile().getId();
        });
    }

    @Test
    void checkAppendicesListsTheRequiredClassesWithoutADocument() throws Exception {
        Long invoice = document(docClass("core_Invoices"), "invoice.txt", "core invoice");
        Long order = document(docClass("core_Orders"), "order.txt", "core order");
        // The process starts with only the invoice attached, so the servlet should report the
        // orders class as the one still missing.
        String process = CoreFixture.start("DocIds=" + invoice);
        String check = CoreFixture.activity(process, "check");

        MockHttpServletResponse response = Platform.http("GET", "/com.talrarex.servlet.CheckAppendicesServlet.customServlet",
                "processId=" + process, "activityId=" + check);
        assertEquals(Platform.json("['core_Orders']"), Platform.reply(response));

        // With both documents attached, in either order, nothing is missing and the list is empty.
        String both = CoreFixture.start("DocIds=" + order + "," + invoice);
        assertEquals(Platform.json("[]"), Platform.reply(Platform.http("GET", "/com.talrarex.servlet.CheckAppendicesServlet.customServlet",
                "processId=" + both, "activityId=" + CoreFixture.activity(both, "check"))));
    }

    /**
     * Builds one chooser entry in single-quoted JSON. The value is the key of the chosen row, and
     * the two mappings tie the row's name and city columns to form fields.
     */
    private static String dc(String process, String activity, String value, String name, String city) {
        return "{'processId':'" + process + "','activityId':'" + activity + "','name':'supplier','value':'" + value
                + "','servlet':'com.talrarex.servlet.SupplierChooser','rootMapping':'id','criteria':{'k':'v'},'customKeys':{},"
                + "'mappings':{'n':{'value':'" + name + "','mappingId':'name','mappedEl':'supplier'},"
                + "'c':{'value':'" + city + "','mappingId':'city','mappedEl':'city'}}}";
    }

    private static String validate(String json) throws Exception {
        // Single quotes are turned into double quotes to make valid JSON. A value containing an
        // apostrophe would break this.
        return Platform.http("POST", "/com.talrarex.servlet.DataChooserValidatorServlet.customServlet",
                "variables=" + json.replace('\'', '"')).getContentAsString();
    }

    @Test
    void dataChooserValuesAreCheckedAgainstTheChoosersRows() throws Exception {
        String process = CoreFixture.start();
        String check = CoreFixture.activity(process, "check");
        // SupplierChooser.calls is read first so each check can compare against it, even if other
        // tests already called the chooser.
        int calls = SupplierChooser.calls;

        // Two entries, one of them blank, plus a null second array, still cost only one chooser
        // call.
        assertEquals("_OK_", validate("[[" + dc(process, check, "2", "Beta", "Kraków") + "," + dc(process, check, "", "", "") + "],null]"));
        assertEquals(calls + 1, SupplierChooser.calls);
        assertEquals("_OK_", validate("[[" + dc(process, check, "2", "Beta", "Kraków") + "],[]]"));
        assertEquals(calls + 1, SupplierChooser.calls, "the second check is answered from the cache");
        // An outer array with no second element is accepted as well.
        assertEquals("_OK_", validate("[[" + dc(process, check, "2", "Beta", "Kraków") + "]]"), "a request without the variable-set array");

        // Row 2's key exists, but the name and city given do not match it, so the message names
        // the mismatched mapping.
        assertEquals("Lista_rozwijana Supplier posiada_nieprawidlowa_wartosc (City)!",
                validate("[[" + dc(process, check, "1", "Alpha", "Kraków") + "],[]]"));
        // An unknown key gives the message with no mapping named.
        assertEquals("Lista_rozwijana Supplier posiada_nieprawidlowa_wartosc!", validate("[[" + dc(process, check, "9", "X", "Y") + "],[]]"));
        // Replacing the three closing braces adds the variable-set keys to the root object. The
        // message is then prefixed by the set's title and row number.
        String row = dc(process, check, "7", "Z", "Z").replace("}}}", "}},'variableSet':true,'variableSetTitle':'Items','rowNr':'3'}");
        assertEquals("Items [3]: Lista_rozwijana Supplier posiada_nieprawidlowa_wartosc!", validate("[[],[" + row + "]]"));
        // Unparseable input gives the generic message with no chooser name.
        assertEquals("Lista_rozwijana posiada_nieprawidlowa_wartosc!", validate("not json"));
    }

    @Test
    void categoriesOfAPlant() throws Exception {
        // The plant's rows are reset so exactly these two categories exist.
        Platform.db().update("DELETE FROM pm_cust_swd_kategoriezaklad WHERE zaklad = 'core_P1'");
        Platform.db().update("INSERT INTO pm_cust_swd_kategoriezaklad (zaklad, kategoria) VALUES ('core_P1', 'Paper'), ('core_P1', 'Ink & toner')");

        String xml = Platform.http("GET", "/UzupelnijKategorie.customServlet", "param=core_P1").getContentAsString();
        assertTrue(xml.contains("<item><name>Paper</name><value>Paper</value></item>"), xml);
        // Each category is both name and value, and the ampersand is escaped as &amp; in the XML.
        assertTrue(xml.contains("<item><name>Ink &amp; toner</name><value>Ink &amp; toner</value></item>"), xml);
        // A blank plant name yields no items.
        assertEquals(-1, Platform.http("GET", "/UzupelnijKategorie.customServlet", "param= ").getContentAsString().indexOf("<item>"));
    }

    @Test
    void movexOrderGivesOneRowPerOrderLine() throws Exception {
        // Builds a throwaway schema shaped like the header, line and supplier tables. The plant
        // row below points the servlet at it through its library column, with company 100 and
        // division D1.
        Platform.db().update("DROP SCHEMA IF EXISTS core_mvx CASCADE");
        Platform.db().update("CREATE SCHEMA core_mvx");
        Platform.db().update("CREATE TABLE core_mvx.mphead (iacono NUMERIC(3), iadivi VARCHAR(3), iapuno VARCHAR(10), iasuno VARCHAR(10),"
                + " iapudt NUMERIC(8), iacucd VARCHAR(3), iadwdt NUMERIC(8), iatedl VARCHAR(3), iatepy VARCHAR(3))");
        Platform.db().update("CREATE TABLE core_mvx.mpline (ibcono NUMERIC(3), ibpuno VARCHAR(10), ibpnli NUMERIC(5), ibpitd VARCHAR(30),"
                + " ibpupr NUMERIC(15,4), ibpuun VARCHAR(3), iborqa NUMERIC(15,4), iblnam NUMERIC(15,2))");
        Platform.db().update("CREATE TABLE core_mvx.cidmas (idcono NUMERIC(3), idsuno VARCHAR(10), idsunm VARCHAR(36), idcscd VARCHAR(3),"
                + " idvrno VARCHAR(16), idadr1 VARCHAR(36), idadr2 VARCHAR(36), idadr3 VARCHAR(36), idadr4 VARCHAR(36))");
        Platform.db().update("INSERT INTO core_mvx.mphead VALUES (100, 'D1', '4711', 'S1', 20240105, 'PLN', 20240120, 'DAP', '30'),"
                + " (100, 'D1', '4800', 'S1', 20240106, 'PLN', 20240121, 'DAP', '30')");
        // Order 4711's lines are inserted in reverse. The reply lists them by line number.
        Platform.db().update("INSERT INTO core_mvx.mpline VALUES (100, '4711', 2, 'Toner', 300, 'SZT', 1, 300),"
                + " (100, '4711', 1, 'Papier A4', 12.5, 'RYZ', 10, 125), (100, '4800', 1, 'Tusz', 5, 'SZT', 1, 5)");
        Platform.db().update("INSERT INTO core_mvx.cidmas VALUES (100, 'S1', 'Acme', 'PL', '111-222', 'Ul. Dluga 1', 'Warszawa', '', '')");
        Platform.db().update("DELETE FROM pm_cust_swd_zaklad WHERE zaklad = 'core_P1'");
        Platform.db().update("INSERT INTO pm_cust_swd_zaklad (zaklad, dnsname, dbusername, dbpassword, company, division, library) "
                + "VALUES ('core_P1', 'MOVEX', 'workflow', 'workflow', '100', 'D1', 'core_mvx')");

        JsonNode reply = Platform.reply(Platform.http("POST", "/P0010GetZamowienieFromMovex.customServlet", "numerZamowieniaMovex=4711",
                "zaklad=core_P1"));

        // The header fields repeat on every line record. The order value is the sum of the line
        // amounts, 300 + 125 = 425.00. Eight-digit numeric dates are shown with dashes, and
        // numbers are shown with two decimals, so 12.5 becomes 12.50.
        String order = "'kodDostawcy':'S1','nazwaDostawcy':'Acme','krajDostawcy':'PL','numerNIP':'111-222','poleAdresowe1':'Ul. Dluga 1',"
                + "'poleAdresowe2':'Warszawa','poleAdresowe3':'','poleAdresowe4':'','numerZamowieniaMovex':'4711','dataZamowienia':'2024-01-05',"
                + "'wartoscZamowienia':'425.00','waluta':'PLN','dataDostawy':'2024-01-20','warunkiDostawy':'DAP','terminPlatnosci':'30',";
        assertEquals(Platform.json("{'total':2,'records':[{" + order + "'numerLinii':'1','nazwaPrzedmiotu':'Papier A4','cenaJednostkowa':'12.50',"
                + "'jednostkaMiary':'RYZ','iloscSztuk':'10.00','wartoscPozycji':'125.00'},{" + order + "'numerLinii':'2','nazwaPrzedmiotu':'Toner',"
                + "'cenaJednostkowa':'300.00','jednostkaMiary':'SZT','iloscSztuk':'1.00','wartoscPozycji':'300.00'}]}"), reply);
        // After the read, the stored password carries the enc_ prefix.
        assertTrue(Platform.db().queryForObject("SELECT dbpassword FROM pm_cust_swd_zaklad WHERE zaklad = 'core_P1'", String.class)
                .startsWith("enc_"), "a plain password is stored encrypted once read");
        // An unknown order number gives an empty store with total 0.
        assertEquals(Platform.json("{'total':0,'records':[]}"), Platform.reply(Platform.http("POST", "/P0010GetZamowienieFromMovex.customServlet",
                "numerZamowieniaMovex=9999", "zaklad=core_P1")));

        Platform.db().update("INSERT INTO core_mvx.cidmas VALUES (100, 'S2', 'Beta', 'PL', '333', 'Ul. Krotka 2', NULL, NULL, NULL)");
        Platform.db().update("INSERT INTO core_mvx.mphead VALUES (100, 'D1', '4900', 'S2', 20240107, 'PLN', 20240122, 'DAP', NULL)");
        Platform.db().update("INSERT INTO core_mvx.mpline VALUES (100, '4900', 1, 'Olowek', NULL, 'SZT', 4, NULL),"
                + " (100, '4900', 2, 'Gumka', 2, 'SZT', 1, 2)");
        // NULL text columns and the NULL payment term come back blank. The order value 2.00 counts
        // only the line whose amount is not NULL.
        String blanks = "'kodDostawcy':'S2','nazwaDostawcy':'Beta','krajDostawcy':'PL','numerNIP':'333','poleAdresowe1':'Ul. Krotka 2',"
                + "'poleAdresowe2':'','poleAdresowe3':'','poleAdresowe4':'','numerZamowieniaMovex':'4900','dataZamowienia':'2024-01-07',"
                + "'wartoscZamowienia':'2.00','waluta':'PLN','dataDostawy':'2024-01-22','warunkiDostawy':'DAP','terminPlatnosci':'',";
        assertEquals(Platform.json("{'total':2,'records':[{" + blanks + "'numerLinii':'1','nazwaPrzedmiotu':'Olowek','cenaJednostkowa':'',"
                + "'jednostkaMiary':'SZT','iloscSztuk':'4.00','wartoscPozycji':''},{" + blanks + "'numerLinii':'2','nazwaPrzedmiotu':'Gumka',"
                + "'cenaJednostkowa':'2.00','jednostkaMiary':'SZT','iloscSztuk':'1.00','wartoscPozycji':'2.00'}]}"),
                Platform.reply(Platform.http("POST", "/P0010GetZamowienieFromMovex.customServlet", "numerZamowieniaMovex=4900", "zaklad=core_P1")),
                "a NULL column is blank and ends no reading");
        Platform.db().update("INSERT INTO core_mvx.mphead VALUES (100, 'D1', '5000', 'S1', 20240108, 'PLN', 0, 'DAP', '30')");
        Platform.db().update("INSERT INTO core_mvx.mpline VALUES (100, '5000', 1, 'Zszywki', 3, 'SZT', 2, 6),"
                + " (100, '5000', 2, 'Klej', 4, 'SZT', 1, 4)");
        JsonNode unset = Platform.reply(Platform.http("POST", "/P0010GetZamowienieFromMovex.customServlet", "numerZamowieniaMovex=5000",
                "zaklad=core_P1"));
        assertEquals(2, unset.get("total").asInt(), unset.toString());
        // A delivery date of 0 is passed through as "0", while the order date on the same record
        // is still formatted.
        assertEquals("0", unset.at("/records/1/dataDostawy").asText(), "an unset date is kept as it is");
        assertEquals("2024-01-08", unset.at("/records/1/dataZamowienia").asText());
    }

    @Test
    void newScheduledTaskIsListedCreatedAndRunByTheScheduler() throws Exception {
        String path = "/com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet.customServlet";
        JsonNode all = Platform.reply(Platform.http("GET", path));
        boolean listed = false;
        // The GET with no class lists methods across the task classes, and core_note must be among
        // them.
        for (JsonNode method : all.get("methods")) {
            listed |= method.get("name").asText().equals("core_note");
        }
        assertTrue(listed, all.toString());
        JsonNode own = Platform.reply(Platform.http("GET", path, "classname=com.talrarex.servlet.NoteTask"));
        assertEquals(1, own.get("results").asInt(), "getProgress (AbstractAdvancedTask) and the package-private method are left out");
        // An unknown class name is answered with HTTP 400.
        assertEquals(400, Platform.http("GET", path, "classname=com.talrarex.servlet.NoSuchTask").getStatus());

        // The setting is cleared so the value read after the run can only come from this run.
        Platform.db().update("DELETE FROM pm_usersettings WHERE userid = 'core_user' AND setting = 'core_note'");
        JsonNode created = Platform.reply(Platform.http("POST", path, "name=core_note task", "description=d", "method=note",
                "classname=com.talrarex.servlet.NoteTask", "categoryName=core_category", "firstRun=2999-01-01 10:00:00", "periodValue=1",
                "periodUnit=day", "active=on", "params=[{'type':'java.lang.String','value':'core_user','idx':0},{'type':'java.lang.Long','value':'3','idx':1}]"
                        .replace('\'', '"')));
        // The params argument is a JSON list of typed values, each with its position.
        assertEquals(Platform.json("{'success':true}"), created);
        // An unparseable first run is refused with success false.
        assertEquals(Platform.json("{'success':false}"), Platform.reply(Platform.http("POST", path, "name=core_bad", "method=note",
                "classname=com.talrarex.servlet.NoteTask", "firstRun=tomorrow", "periodValue=1", "periodUnit=day", "params=[]")));

        Long task = Platform.db().queryForObject("SELECT max(id) FROM pm_scheduledtasks WHERE name = 'core_note task'", Long.class);
        // The stored next run equals the first run given in the form.
        assertEquals(java.sql.Timestamp.valueOf("2999-01-01 10:00:00"),
                Platform.db().queryForObject("SELECT nextrun FROM pm_scheduledtasks WHERE id = ?", java.sql.Timestamp.class, task));
        // The next run is moved one second into the past so that runDueTasks, given the current
        // time, finds the task due.
        Platform.db().update("UPDATE pm_scheduledtasks SET nextrun = ? WHERE id = ?", new java.sql.Timestamp(System.currentTimeMillis() - 1000), task);
        List<Long> ran = ScheduledTaskScheduler.runDueTasks(new Date());
        assertTrue(ran.contains(task), ran.toString());
        assertEquals("xxx", Platform.db().queryForObject(
                "SELECT value FROM pm_usersettings WHERE userid = 'core_user' AND setting = 'core_note'", String.class));
        assertEquals("OK", Platform.db().queryForObject("SELECT status FROM pm_scheduledtaskhistory WHERE taskid = ?", String.class, task));
        // With a period of one day, the next run lands at least 23 hours ahead.
        assertTrue(Platform.db().queryForObject("SELECT nextrun > now() + interval '23 hours' FROM pm_scheduledtasks WHERE id = ?",
                Boolean.class, task), "the next run is a period later");
        assertTrue(!ScheduledTaskScheduler.runDueTasks(new Date()).contains(task), "a run is not repeated before the next period");
        // The task is set inactive once the test is over.
        Platform.db().update("UPDATE pm_scheduledtasks SET active = FALSE WHERE id = ?", task);
    }
}

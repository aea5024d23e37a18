/*
 * Runs three scheduled tasks against local servers: a FileServer whose URL is set as
 * CurrencyExchangeRatesUrl in the Shark properties, serving a directory listing and XML rate
 * tables, and a GreenMail SMTP server wired in through the Email settings. Both servers are
 * static, started once before all tests and stopped after them, so the tests share them, and the
 * mail test purges mailboxes before counting. File names in the currency test are built from dates
 * relative to today, so its expectations hold on any day.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.web.Platform;
import com.valdador.pwfl.tools.FileServer;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CurrencyExchangeRates (from a stand-in of the NBP files), DiskSpaceNotification (to GreenMail) and CopyArchiveBetweenWorkflows. */
class CurrencyAndNotificationTasksTest {

    private static FileServer nbp;
    private static GreenMail mail;

    @BeforeAll
    static void servers() throws Exception {
        Platform.harness();
        nbp = new FileServer();
        Shark.getInstance().getProperties().setProperty("CurrencyExchangeRatesUrl", nbp.url());
        mail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        Shark.getInstance().getProperties().setProperty("Email.SmtpServer", "localhost");
        // The port is read from the started server rather than from the ServerSetup, which was
        // given 0.
        Shark.getInstance().getProperties().setProperty("Email.SmtpPort", String.valueOf(mail.getSmtp().getPort()));
        Shark.getInstance().getProperties().setProperty("Email.Address", "workflow@cuf.test");
    }

    @AfterAll
    static void stop() {
        nbp.close();
        mail.stop();
        Shark.getInstance().getProperties().remove("Email.SmtpPort");
        Platform.db().update("DELETE FROM pm_currencyexchangerates");
    }

    /**
     * Takes its arguments in groups of four, currency name, conversion, code and rate, each group
     * becoming one pozycja element; the rates passed in use a decimal comma, as in 4,2512.
     */
    private static String table(String... rates) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tabela_kursow typ=\"A\">");
        for (int i = 0; i < rates.length; i += 4) {
            xml.append("<pozycja><nazwa_waluty>").append(rates[i]).append("</nazwa_waluty><przelicznik>").append(rates[i + 1])
                    .append("</przelicznik><kod_waluty>").append(rates[i + 2]).append("</kod_waluty><kurs_sredni>").append(rates[i + 3])
                    .append("</kurs_sredni></pozycja>");
        }
        return xml.append("</tabela_kursow>").toString();
    }

    private static String name(String prefix, int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // name("a", 1) gives "a001z" followed by yesterday's yyMMdd, so substring(5) leaves that
        // date in the form the query below produces with to_char; the five-character prefix holds
        // only while daysAgo is a single digit.
        return prefix + "00" + daysAgo + "z" + new SimpleDateFormat("yyMMdd").format(day.getTime());
    }

    @Test
    void currencyRatesStoresTheListedCurrenciesOfRecentTablesAtMidnightAndDropsOldOnes() throws Exception {
        Platform.db().update("DELETE FROM pm_currencyexchangerates");
        // A 30-day-old EUR rate that is absent from the expected rows, so the run must delete it.
        Platform.db().update("INSERT INTO pm_currencyexchangerates (ratedate, name, conversion, code, rate) VALUES "
                + "(now() - interval '30 days', 'euro', 1, 'EUR', 4.1)");
        String a1 = name("a", 1);
        String b1 = name("b", 1);
        String a0 = name("a", 0);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The listing starts with a byte-order mark and uses CRLF line ends. The expected rows
        // come only from a1, b1 and a0; the nine-day-old a entry and the c entry, for which no
        // table is served, add nothing, and the previous year's listing is served empty.
        nbp.put("dir.txt", "\uFEFF" + name("a", 9) + "\r\n" + a1 + "\r\n" + b1 + "\r\n" + name("c", 1) + "\r\n" + a0)
                .put("dir" + (year - 1) + ".txt", "")
                .put(a1 + ".xml", table("euro", "1", "EUR", "4,2512", "dolar amerykański", "1", "USD", "3,9876", "jen", "100", "JPY", "2,7"))
                .put(b1 + ".xml", table("lek", "100", "ALL", "4,1"))
                .put(a0 + ".xml", table("euro", "1", "EUR", "4,3000"));

        // tableWithCurrency mixes case and both separators; the expected rows show EUR, USD and
        // ALL stored, while JPY from the same table is not.
        Platform.run(Kind.SCHEDULED_TASK, CurrencyExchangeRates.class.getName() + "#GetCurrencyExchangeRates", null, "days=3",
                "tableWithCurrency=eur;USD,ALL");

        List<Map<String, Object>> rates = Platform.db().queryForList("SELECT to_char(ratedate, 'YYMMDD HH24:MI') AS day, code, "
                + "conversion, rate FROM pm_currencyexchangerates ORDER BY ratedate, code");
        // Each rate is stored at 00:00 of the table's date, with the decimal comma turned into a
        // point, so 4,2512 becomes 4.2512.
        assertEquals(List.of(
                Map.of("day", a1.substring(5) + " 00:00", "code", "ALL", "conversion", 100, "rate", 4.1),
                Map.of("day", a1.substring(5) + " 00:00", "code", "EUR", "conversion", 1, "rate", 4.2512),
                Map.of("day", a1.substring(5) + " 00:00", "code", "USD", "conversion", 1, "rate", 3.9876),
                Map.of("day", a0.substring(5) + " 00:00", "code", "EUR", "conversion", 1, "rate", 4.3)), rates);
    }

    @Test
    void diskSpaceNotificationMailsTheFilledTemplateOnlyBelowTheLimit() throws Exception {
        File folder = Files.createTempDirectory("cuf_disk").toFile();
        File template = new File(folder, "template.html");
        Files.write(template.toPath(), "<p>@DISK_PATH@: @DISK_FREE_SPACE@ free, limit @DISK_FREE_SPACE_LIMIT@</p>"
                .getBytes(StandardCharsets.UTF_8));
        String task = DiskSpaceNotification.class.getName() + "#FreeDiskSpaceNotification";
        try {
            mail.purgeEmailFromAllMailboxes();
            // Three runs that must send nothing: a 1 MB limit that the folder's free space
            // exceeds, a limit that is not a number, and a path that does not exist.
            Platform.run(Kind.SCHEDULED_TASK, task, null, "sDiskPath=" + folder.getPath(), "sTresholdInMB=1",
                    "sEmails=ops@cuf.test,boss@cuf.test", "sTemplatePath=" + template.getPath(), "sSubject=Disk");
            Platform.run(Kind.SCHEDULED_TASK, task, null, "sDiskPath=" + folder.getPath(), "sTresholdInMB=abc",
                    "sEmails=ops@cuf.test", "sTemplatePath=" + template.getPath(), "sSubject=Disk");
            Platform.run(Kind.SCHEDULED_TASK, task, null, "sDiskPath=" + folder.getPath() + "/none", "sTresholdInMB=999999999",
                    "sEmails=ops@cuf.test", "sTemplatePath=" + template.getPath(), "sSubject=Disk");
            assertEquals(0, mail.getReceivedMessages().length);

            // With a limit far above the free space, one message per address is expected, two in
            // all.
            Platform.run(Kind.SCHEDULED_TASK, task, null, "sDiskPath=" + folder.getPath(), "sTresholdInMB=999999999",
                    "sEmails=ops@cuf.test,boss@cuf.test", "sTemplatePath=" + template.getPath(), "sSubject=Disk");
            MimeMessage[] messages = mail.getReceivedMessages();
            assertEquals(2, messages.length);
            assertEquals("Disk", messages[0].getSubject());
            String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(messages[0]);
            long freeMb = folder.getFreeSpace() / (1024 * 1024);
            // The placeholders are expected to be filled with the path, the free space in whole
            // megabytes followed by MB, and the limit; the free value only has to fall within 1024
            // MB of the value measured here.
            java.util.regex.Matcher filled = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(folder.getPath())
                    + ": (\\d+) MB free, limit 999999999 MB").matcher(body);
            assertTrue(filled.find(), body);
            assertTrue(Math.abs(Long.parseLong(filled.group(1)) - freeMb) < 1024, body); // other writers on the disk
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(folder);
        }
    }

    @Test
    void copyArchiveBetweenWorkflowsIsNoLongerSupported() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> Platform.run(Kind.SCHEDULED_TASK,
                CopyArchiveBetweenWorkflows.class.getName() + "#CopyArchive", null, "sSourceClass=a", "sDestClass=b", "sLogin=admin",
                "sPassword=x"));
        // Unlike the errors checked in the other task tests, this message is read from the thrown
        // exception itself, not from its cause.
        assertEquals("To zadanie zaplanowane nie jest już wspierane", error.getMessage());
    }
}

/*
 * Tests of the e-invoice module, run against a GreenMail POP3 server on a free local port and the
 * platform database. Before each test, server starts the mailbox plt@localhost (login plt,
 * password secret) and hooks an appender onto the PlusEFakturaClientLog logger that fills
 * clientLog. It also clears the seen-mail rows of the plt mailboxes, and stop undoes the hook and
 * the server. The deliver method puts an invoice message in that mailbox, and ini and moduleIni
 * write temporary INI files that point the module at the server. The tests then start scheduled
 * tasks through Platform.run, or call Mailbox.checkMailbox directly, and check log lines and table
 * rows.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.PlusEFaktura.util.Mailbox;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.ini.INIFile;
import com.talrarex.util.extension.P0010.Plants;
import com.talrarex.util.extension.P0010EFakturaMappings;
import com.talrarex.util.extension.P0010XMLTools;
import com.talrarex.web.Platform;
import com.valdador.cuf.common.documents.Archive;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The e-invoice module (007): its planned tasks, the mailbox run behind the licence check, and the P0010 plug-ins. */
class PlusEFakturaTest {

    /**
     * Sample invoice: number FV/77, a seller whose text is Acme and whose nip attribute is 111,
     * and two lines with amounts 10 and 20. The index and XML-tag assertions below expect exactly
     * these values.
     */
    private static final String XML = "<Faktura><Naglowek><Numer>FV/77</Numer><Sprzedawca nip=\"111\">Acme</Sprzedawca></Naglowek>"
            + "<Pozycje><Pozycja><Kwota>10</Kwota></Pozycja><Pozycja><Kwota>20</Kwota></Pozycja></Pozycje></Faktura>";

    private GreenMail mail;
    /**
     * The POP3 port chosen in server. moduleIni and every checkMailbox call pass this same value
     * as the incoming port.
     */
    private int pop3;
    private GreenMailUser user;
    /**
     * Rendered messages of the module's client log. Tests check them either with List.contains,
     * which needs an exact match, or with toString().contains, which finds a substring.
     */
    private final List<String> clientLog = new ArrayList<String>();
    /**
     * Appender that needs no layout and whose close does nothing, so append is the only part that
     * does anything.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            clientLog.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    @BeforeEach
    void server() throws Exception {
        Plants.load();
        pop3 = freePort();
        mail = new GreenMail(new ServerSetup(pop3, "localhost", "pop3"));
        mail.start();
        // These credentials must match EmailsLogins and EmailsPasswords in moduleIni and the
        // arguments given to checkMailbox.
        user = mail.setUser("plt@localhost", "plt", "secret");
        Logger.getLogger("PlusEFakturaClientLog").addAppender(appender);
        // Clears the seen-mail rows so that no message counts as already read. The assertions
        // count rows with the same LIKE 'plt%' filter.
        Platform.db().update("DELETE FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'");
    }

    @AfterEach
    void stop() {
        // Removes the appender before the next test adds it again, so later messages do not land
        // in this instance's list.
        Logger.getLogger("PlusEFakturaClientLog").removeAppender(appender);
        mail.stop();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket closes on return, so GreenMail can
        // then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each extra array is {file name, content, MIME type}. faktura.xml and faktura.pdf always come
     * first, after a plain text part. For example, deliver("FV/79", korekta) gives a text part
     * plus three attachments in that order.
     */
    private void deliver(String subject, String[]... more) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("faktury@acme.example"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("plt@localhost"));
        message.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("W zalaczeniu faktura");
        parts.addBodyPart(text);
        // ArrayUtils.addAll joins the two fixed attachments with the extras. When no extras are
        // given, more is an empty array and only the two fixed ones are attached.
        for (String[] file : ArrayUtils.addAll(new String[][] {{"faktura.xml", XML, "text/xml"}, {"faktura.pdf", "%PDF-1.4 plt", "application/pdf"}},
                more)) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file[1].getBytes(StandardCharsets.UTF_8), file[2])));
            attachment.setFileName(file[0]);
            attachment.setDisposition(MimeBodyPart.ATTACHMENT);
            parts.addBodyPart(attachment);
        }
        message.setContent(parts);
        // saveChanges updates the message headers before the message is handed to the mailbox
        // user.
        message.saveChanges();
        user.deliver(message);
    }

    /**
     * Joins the lines with '\n' into a new temporary file, one INI entry per line.
     */
    private static File ini(String... lines) throws Exception {
        File file = File.createTempFile("plt_efaktura", ".ini");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Module configuration with class plt_efaktury and the XML-index plug-in. It has one mailbox
     * per parameter list, served over POP3 without SSL, with the incoming port taken from pop3.
     */
    private File moduleIni() throws Exception {
        return ini("[PlusEFakturaConfiguration]", "DocClass=plt_efaktury", "Plugins=com.talrarex.util.extension.P0010EFakturaXMLIndexes",
                "[MailboxesParams]", "Emails=plt@localhost", "EmailsLogins=plt", "EmailsPasswords=secret", "IncomingEmailsPorts=" + pop3,
                "OutgoingEmailsPorts=25", "EmailsServers=localhost", "Authentications=TRUE", "SSLs=FALSE", "Protocols=pop3");
    }

    @Test
    void withoutALicenceNoMailboxIsRead() throws Exception {
        // With an empty licence table the CheckEmails task only logs the missing licence. The
        // seen-mail count staying at 0 shows that no mailbox was read.
        Platform.db().update("DELETE FROM pm_plusefaktura_license");
        deliver("FV/77");
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.CheckEmails", null,
                "sINIFilePath=" + moduleIni().getPath());
        assertTrue(clientLog.contains("Brak wgranej licencji dla modulu Plus E-faktura"), clientLog.toString());
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'", Integer.class));

        // an archive registered as the licence, unchanged since, is no licence of the module either
        File archive = File.createTempFile("plt_license", ".zip");
        Files.write(archive.toPath(), "plt archive".getBytes(StandardCharsets.UTF_8));
        // The checksum is taken from the archive file itself, so the row matches the file, yet the
        // task still logs that the licence is not verified.
        Platform.db().update("INSERT INTO pm_plusefaktura_license (path, checksum) VALUES (?, ?)", archive.getPath(),
                com.talrarex.PlusEFaktura.util.PlusEFakturaTools.getSHA1Checksum(archive.getPath()));
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.CheckEmails", null,
                "sINIFilePath=" + moduleIni().getPath());
        assertTrue(clientLog.toString().contains("nie jest zweryfikowana licencja"), clientLog.toString());
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'", Integer.class));
        Platform.db().update("DELETE FROM pm_plusefaktura_license");
        // Third case: no licence row and an INI path that does not exist. The logged message names
        // that path.
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.CheckEmails", null,
                "sINIFilePath=/tmp/plt/none.ini");
        assertTrue(clientLog.contains("Brak pliku konfiguracyjnego modulu Plus E-faktura w lokalizacji /tmp/plt/none.ini"), clientLog.toString());
    }

    @Test
    void aMailboxRunAddsTheInvoicesOnce() throws Exception {
        Plants.dropClasses("plt_efaktury");
        // Drops and recreates the class with three indexes. The returned id also names the index
        // table pm_idx000<id> and its index columns.
        long invoices = Archive.documentClass("plt_efaktury", "Numer", "Kwoty", "NIP");
        // Each section maps an index id to a tag path. Kwoty has MultipleValues, so both amounts
        // are kept as "10;20". NIP reads the nip attribute of Sprzedawca, giving "111" rather than
        // its text "Acme".
        File indexes = ini("[numer]", "Id=" + Archive.index(invoices, "Numer"), "Tag=<Naglowek><Numer>", "[kwoty]",
                "Id=" + Archive.index(invoices, "Kwoty"), "Tag=<Pozycja><Kwota>", "MultipleValues=TRUE", "[nip]",
                "Id=" + Archive.index(invoices, "NIP"), "Tag=<Naglowek><Sprzedawca>", "Attribute=nip");
        // The plug-in finds its index configuration through this Shark property.
        Shark.getInstance().getProperties().setProperty("PlusEFakturaXMLConfigFile", indexes.getPath());
        deliver("FV/77");
        INIFile config = new INIFile(moduleIni().getPath());

        // The second run must skip the message that the first run recorded as seen, which is why
        // each attachment is stored only once.
        for (int run = 0; run < 2; run++) {
            // The last argument is 0 here and 2 at the LicenseException check below; the assertion
            // message there reads it as the month's limit being used up.
            new Mailbox().checkMailbox(config, "plt@localhost", "plt", "secret", String.valueOf(pop3), "25", "localhost", "localhost", "TRUE",
                    "pop3", "FALSE", "/tmp/plt/license.zip", 0);
        }

        JdbcTemplate db = Platform.db();
        // Sorting by filename puts faktura.pdf in row 0 and faktura.xml in row 1, so the index
        // values are read from row 1.
        List<Map<String, Object>> rows = db.queryForList("SELECT f.filename, i.* FROM pm_files f JOIN pm_idx000" + invoices
                + " i ON i.fileid = f.id ORDER BY f.filename");
        assertEquals(2, rows.size(), "both attachments, once");
        assertEquals("faktura.xml", rows.get(1).get("filename"));
        assertEquals("FV/77", rows.get(1).get("idx000" + Archive.index(invoices, "Numer")));
        assertEquals("10;20", rows.get(1).get("idx000" + Archive.index(invoices, "Kwoty")));
        assertEquals("111", rows.get(1).get("idx000" + Archive.index(invoices, "NIP")));
        // One seen-mail row for the mailbox, whose invoices column is 2, matching the two
        // attachments stored.
        assertEquals(List.of(2), db.queryForList("SELECT invoices FROM pm_plusefaktura_seenmails WHERE mailbox = 'plt@localhost'", Integer.class));

        deliver("FV/78");
        assertThrows(LicenseException.class, () -> new Mailbox().checkMailbox(config, "plt@localhost", "plt", "secret", String.valueOf(pop3),
                "25", "localhost", "localhost", "TRUE", "pop3", "FALSE", "/tmp/plt/license.zip", 2), "the month's limit is used up");
    }

    @Test
    void aMessageWhoseLaterAttachmentCannotBeArchivedKeepsNoneOfItsAttachments() throws Exception {
        Plants.dropClasses("plt_efaktury");
        // NIP is a LONG index here, so the value PL111 in the extra attachment cannot be stored,
        // while 111 in faktura.xml can.
        long invoices = Archive.documentClass("plt_efaktury", "NIP:LONG");
        File indexes = ini("[nip]", "Id=" + Archive.index(invoices, "NIP"), "Tag=<Naglowek><Sprzedawca>", "Attribute=nip");
        Shark.getInstance().getProperties().setProperty("PlusEFakturaXMLConfigFile", indexes.getPath());
        // The failing file is the third attachment, after the two that would store without
        // trouble.
        deliver("FV/79", new String[] {"korekta.xml", XML.replace("111", "PL111"), "text/xml"});
        INIFile config = new INIFile(moduleIni().getPath());

        // Both runs throw, because a failed message is not marked as seen and the second run tries
        // it again.
        for (int run = 0; run < 2; run++) {
            assertThrows(PlusEFakturaException.class, () -> new Mailbox().checkMailbox(config, "plt@localhost", "plt", "secret",
                    String.valueOf(pop3), "25", "localhost", "localhost", "TRUE", "pop3", "FALSE", "/tmp/plt/license.zip", 0));
        }

        // Not even the attachments that came before the failing one stay in the class, and no
        // seen-mail row is written.
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_files WHERE docclassid = ?", Integer.class, invoices));
        assertEquals(0, Platform.db().queryForObject("SELECT count(*) FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'", Integer.class));
    }

    @Test
    void xmlTagsByPathWithTextAndAttributes() throws Exception {
        File xml = File.createTempFile("plt_faktura", ".xml");
        Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        // A path of nested tags gives the text of every matching element, in document order.
        assertEquals(List.of("10", "20"), new P0010XMLTools().GetXMLTags(xml.getPath(), "<Pozycja><Kwota>"));
        // With an attribute name, the attribute value is returned instead of the element text.
        assertEquals(List.of("111"), new P0010XMLTools().GetXMLAttributes(xml.getPath(), "<Naglowek><Sprzedawca>", "nip"));
        assertEquals(List.of("20"), new P0010XMLTools().GetXMLTags(xml.getPath(), "<Pozycja>20<Kwota>"), "only the line whose text matches");
    }

    @Test
    void aClosedPatternTagGoesBackUpAndTheFirstLineIsMatchedByItsText() throws Exception {
        File xml = File.createTempFile("plt_faktura", ".xml");
        Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        // The closing tag </Numer> in the pattern steps back up to Naglowek, so the following
        // Sprzedawca is looked up there and gives Acme.
        assertEquals(List.of("Acme"), new P0010XMLTools().GetXMLTags(xml.getPath(), "<Naglowek><Numer></Numer><Sprzedawca>"));
        // The text 10 after <Pozycja> selects the first line only.
        assertEquals(List.of("10"), new P0010XMLTools().GetXMLTags(xml.getPath(), "<Pozycja>10<Kwota>"));
    }

    @Test
    void mappingsTurnConditionsIntoIndexes() throws Exception {
        JdbcTemplate db = Platform.db();
        List<Long> classes = db.queryForList("SELECT id FROM pm_docclasses WHERE docclassname = 'Faktury' ORDER BY id", Long.class);
        // Reuses the first class named Faktury if there is one, otherwise creates it.
        long faktury = classes.isEmpty() ? Archive.documentClass("Faktury") : classes.get(0);
        for (String name : new String[] {"plt Nadawca", "plt Dzial", "plt Inny", "Typ faktury", "Id wiadomości email"}) {
            // Adds each STRING index only if it is missing, so repeated runs do not create
            // duplicates.
            if (db.queryForList("SELECT 1 FROM pm_docclassindexes WHERE docclassid = ? AND indexname = ?", faktury, name).isEmpty()) {
                db.update("INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) VALUES (?, ?, 'STRING')", faktury, name);
            }
        }
        // Old plt conditions are removed before adding two: the sender value acme maps plt Dzial
        // to Zakupy, and beta maps it to Serwis.
        db.update("DELETE FROM pm_cust_conditions WHERE condition_name LIKE 'plt%'");
        com.talrarex.util.extension.P0010.ConditionsManager.addCondition("plt Nadawca", "acme", "plt Dzial", "Zakupy");
        com.talrarex.util.extension.P0010.ConditionsManager.addCondition("plt Nadawca", "beta", "plt Dzial", "Serwis");
        deliver("FV/79");
        // The mapping needs a real Message, so the inbox is opened directly over POP3 in read-only
        // mode, and its UID is read there.
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("localhost", pop3, "plt", "secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        try {
            Message message = inbox.getMessages()[0];
            String uid = ((com.sun.mail.pop3.POP3Folder) inbox).getUID(message);
            // Entries are "indexId;value". The expected result shows the sender entry turned into
            // plt Dzial;Zakupy, plt Inny kept, "niepoprawny" dropped, and two entries added: the
            // invoice type and "plt" followed by the UID.
            Set<String> given = new HashSet<String>(List.of(Archive.index(faktury, "plt Nadawca") + ";faktury@acme.example",
                    Archive.index(faktury, "plt Inny") + ";x", "niepoprawny"));
            Set<String> result = new P0010EFakturaMappings().setMoreIndexesForFile(message, given, File.createTempFile("plt_f", ".pdf"));
            assertEquals(Set.of(Archive.index(faktury, "plt Dzial") + ";Zakupy", Archive.index(faktury, "plt Inny") + ";x",
                    Archive.index(faktury, "Typ faktury") + ";Faktura elektroniczna", Archive.index(faktury, "Id wiadomości email") + ";plt" + uid),
                    result);
        } finally {
            // Closing with false does not expunge, so the message stays in the mailbox.
            inbox.close(false);
            store.close();
        }
    }

    @Test
    void clearingSeenMailsOfTheListedMailboxes() throws Exception {
        JdbcTemplate db = Platform.db();
        db.update("INSERT INTO pm_plusefaktura_seenmails (mailbox, uid) VALUES ('plta@x', '1'), ('pltb@x', '2'), ('pltc@x', '3')");
        // sEmails is a comma-separated list. The rows of plta@x and pltb@x are deleted and the row
        // of pltc@x remains.
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.ClearSeenMails", null,
                "sEmails=plta@x,pltb@x");
        assertEquals(List.of("pltc@x"), db.queryForList("SELECT mailbox FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'", String.class));
        // A parameter holding only a space is logged as empty and deletes nothing, so one row is
        // left.
        Platform.run(Kind.SCHEDULED_TASK, "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.ClearSeenMails", null,
                "sEmails= ");
        assertTrue(clientLog.contains("Parametr zadania ClearSeenMails jest pusty"), clientLog.toString());
        assertEquals(1, db.queryForObject("SELECT count(*) FROM pm_plusefaktura_seenmails WHERE mailbox LIKE 'plt%'", Integer.class));
    }

    @Test
    void preparingTheModulePlansItsSetUpTasks() throws Exception {
        JdbcTemplate db = Platform.db();
        // Subquery for the ids of this module's tasks. Parameters are deleted before their tasks,
        // both here and in the finally block.
        String ours = "SELECT id FROM pm_scheduledtasks WHERE classname LIKE 'com.talrarex.PlusEFaktura.%'";
        db.update("DELETE FROM pm_scheduledtaskparams WHERE taskid IN (" + ours + ")");
        db.update("DELETE FROM pm_scheduledtasks WHERE id IN (" + ours + ")");
        try {
            Platform.run(Kind.SCHEDULED_TASK,
                    "com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule.PrepareModuleForConfiguration", null);
            // For each task: the method name, the active flag, whether nextrun is set, and the
            // number of parameters still holding the placeholder value 'ustaw parametr'.
            List<Map<String, Object>> tasks = db.queryForList("SELECT t.methodname, t.active, t.nextrun IS NOT NULL AS planned,"
                    + " (SELECT count(*) FROM pm_scheduledtaskparams p WHERE p.taskid = t.id AND p.value = 'ustaw parametr') AS params"
                    + " FROM pm_scheduledtasks t WHERE t.id IN (" + ours + ") ORDER BY t.id");
            // Five tasks in id order, with 1, 4, 2, 0 and 12 placeholder parameters. Only
            // RenewLicense is active and has a next run.
            assertEquals(List.of("AddToProcesses", "GenerateTemplatesDocClass", "SetLicense", "RenewLicense", "GenerateDocClass"),
                    tasks.stream().map(task -> task.get("methodname")).toList());
            assertEquals(List.of(1L, 4L, 2L, 0L, 12L), tasks.stream().map(task -> ((Number) task.get("params")).longValue()).toList());
            assertEquals(List.of(false, false, false, true, false), tasks.stream().map(task -> task.get("active")).toList());
            assertEquals(List.of(false, false, false, true, false), tasks.stream().map(task -> task.get("planned")).toList());
        } finally {
            db.update("DELETE FROM pm_scheduledtaskparams WHERE taskid IN (" + ours + ")");
            db.update("DELETE FROM pm_scheduledtasks WHERE id IN (" + ours + ")");
        }
    }
}

/*
 * Tests EmailClient's task and process notifications against a GreenMail SMTP server on a free
 * port. Before the class, setup writes a template and its _en variant into a temporary folder and
 * registers the template's path for acc_invoices, task register, under the key
 * EmailTemplatePathCreate. Before each test, the mailboxes are emptied and the engine's MailSender
 * is enabled and pointed at the server's port. Teardown disables the sender, restores port 25,
 * removes the data row and files, and deletes the users. The engine properties are shared by the
 * whole engine, which is why both reset steps are needed.
 */
package com.talrarex.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailClientTest {

    private static GreenMail mail;
    private static File folder;
    private static File template;

    @BeforeAll
    static void server() throws Exception {
        AccountingFixture.users();
        // A dynamic port avoids clashes with anything already listening on the fixed test port.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP}));
        mail.start();
        folder = Files.createTempDirectory("acc_templates").toFile();
        template = new File(folder, "create.html");
        // Each @name@ placeholder is filled in from the process, the activity and the arguments of
        // prepareTaskContent.
        Files.writeString(template.toPath(), "Task @activityname@ of @processname@ for @taskUsers@: NIP @nip@, login @realusername_login@."
                + "\nGo: @link@ (@historylink@) in @deadlineTime@ days.", StandardCharsets.UTF_8);
        Files.writeString(new File(folder, "create_en.html").toPath(), "EN @activityname@ for @taskUsers@", StandardCharsets.UTF_8);
        // Deleting first leaves exactly one template row for the process type.
        Platform.db().update("DELETE FROM pm_processtypedata WHERE proctypeid = 'acc_invoices'");
        Platform.db().update("INSERT INTO pm_processtypedata (proctypeid, tasktypeid, datakey, datavalue) VALUES"
                + " ('acc_invoices', 'register', 'EmailTemplatePathCreate', ?)", template.getAbsolutePath());
    }

    @AfterAll
    static void stop() {
        mail.stop();
        // Setting these back stops later tests from sending through the engine's sender to this
        // server once it is stopped.
        Properties settings = Shark.getInstance().getProperties();
        settings.setProperty("MailSender.enabled", "false");
        settings.setProperty("MailSender.smtpPort", "25");
        Platform.db().update("DELETE FROM pm_processtypedata WHERE proctypeid = 'acc_invoices'");
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        AccountingFixture.deleteUsers();
    }

    @BeforeEach
    void purge() throws Exception {
        // Purging means getReceivedMessages()[0] is always the mail of the current test.
        mail.purgeEmailFromAllMailboxes();
        Properties settings = Shark.getInstance().getProperties();
        settings.setProperty("MailSender.enabled", "true");
        settings.setProperty("MailSender.smtpPort", String.valueOf(mail.getSmtp().getPort()));
    }

    /** A task notification client of the process type's "create" template, with the English users' variant. */
    private static EmailClient client(Locale locale) {
        // The arguments follow the constructor's order: the port is the test server's, and the
        // final Set lists the locales that get their own template variant.
        return new EmailClient("acc.example", "http://wf.acc.example/", "localhost", String.valueOf(mail.getSmtp().getPort()), "accsmtp",
                "accsender", "pw", "false", "acc_invoices", "register", "create", null, null, "acc.sender@acc.example", "false", "false",
                locale, Set.of(Locale.ENGLISH));
    }

    @Test
    void fillsTheTaskTemplateFromTheProcessAndSendsIt() throws Exception {
        // The '<' in nip checks HTML escaping, and it appears below as "&lt;".
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices", "nip=111<222", "login=acc_ala");
        String activity = Platform.openActivity(process);
        EmailClient client = client(null);
        // The deadline is in milliseconds: 2 * 24 * 3600 * 1000 = 172800000, which is shown as
        // "2.0 days".
        client.prepareTaskContent("http://wf.acc.example/", process, activity, "Accounting invoices", "2024-05-01", "10:00", "Register invoice",
                String.valueOf(2 * 24 * 3600 * 1000L));
        client.SendEmail("acc.ala@acc.example");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        // With the engine's sender enabled, the sender shown is the platform's Workflow address,
        // not the client's own address.
        assertEquals("Nowe_zadanie", message.getSubject());
        assertEquals("Workflow <workflow@localhost>", message.getFrom()[0].toString());
        // @realusername_login@ turns the login acc_ala into the user's full name, and the links
        // are built from the host URL plus the activity and process ids.
        assertEquals("Task Register invoice of Accounting invoices for A Admin: NIP 111&lt;222, login Ala Nowak.\nGo: <a href=http://wf.acc.example/"
                + "ProcesActivity.do?activityId=" + activity + "&processKey=" + process + ">Przejdz_do_zadania</a> (<a href=http://wf.acc.example"
                + "/ShowDetailHistory.do?histActivityId=" + activity + "&ProcessId=" + process + ">Zobacz_zadanie</a>) in 2.0 days.\n",
                ((String) message.getContent()).replace("\r\n", "\n"));
    }

    @Test
    void templateRules() throws Exception {
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices");
        String activity = Platform.openActivity(process);
        // an English user gets the _en variant of the template
        EmailClient client = client(null);
        client.prepareTaskContent("http://wf/", process, activity, "P", "d", "t", "Register invoice", null);
        // Because ENGLISH is in the client's locale set, this recipient gets create_en.html.
        client.SendEmail("acc.en@acc.example", Locale.ENGLISH);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        // every template line ends with a line break
        assertEquals("EN Register invoice for A Admin\n", ((String) mail.getReceivedMessages()[0].getContent()).replace("\r\n", "\n"));
        // the locale given to the client translates its texts (numbers of the mails)
        assertEquals(new Locale("de"), new EmailClient("s", "h", "o", "25", "u", "u", "p", "false", "acc_invoices", "register", "create",
                template.getAbsolutePath(), "Subject", "e@acc.example", "false", "false", new Locale("de")).getoMessage().getBundle().getLocale());
        // The locale code is put before the extension whether or not that file exists.
        assertEquals(new File(folder, "create_pl.html").getPath(), client.getFilenameForLocale(template.getPath(), new Locale("pl")));
    }

    @Test
    void withoutThePlatformsSenderItSendsThroughItsOwnMailClientLater() throws Exception {
        // With the engine's sender off, the client sends through its own mail client. The wait
        // below therefore allows up to 25 seconds, and the sender shown is the client's own
        // address.
        Shark.getInstance().getProperties().setProperty("MailSender.enabled", "false");
        EmailClient client = new EmailClient("acc.example", "http://wf/", "localhost", String.valueOf(mail.getSmtp().getPort()), "accsmtp",
                "accsender", "pw", "false", "acc_invoices", "", "end", template.getAbsolutePath(), null, "acc.sender@acc.example", "false",
                "false");
        client.prepareContent("acc_invoices", "Accounting invoices", "2024-05-01");
        client.SendEmail("acc.late@acc.example");
        client.SendEmail("");
        assertTrue(mail.waitForIncomingEmail(25000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Zakonczony_proces", message.getSubject());
        assertEquals("acc.sender@acc.example", message.getFrom()[0].toString());
    }
}

/*
 * Checks SendConfirmMail against an in-process GreenMail SMTP server, both when an accounting
 * process sends the confirmation and when sendMail is called directly. server starts the platform,
 * keeps a copy of the Shark properties and starts the mail server. settings points the mail port
 * at that server and resets the template before each test, and stop restores both keys from the
 * copy. The tests change those shared properties, so each one relies on settings having run first.
 */
package com.talrarex.util.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SendConfirmMailTest {

    /**
     * Shared by all tests; its mailboxes are emptied before each one.
     */
    private static GreenMail smtp;
    /** The settings of Shark.conf (the template in WEB-INF/templates, copied by scripts/db.sh); the test's server has its own port. */
    private static final Properties shipped = new Properties();

    @BeforeAll
    static void server() throws Exception {
        Platform.harness();
        shipped.putAll(Shark.getInstance().getProperties());
        // A dynamic port keeps the server from clashing with anything already listening on the
        // standard test SMTP port.
        smtp = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP}));
        smtp.start();
        // the SMTP account the application signs in with
        smtp.setUser("workflow@localhost", "workflow", "workflow");
    }

    @AfterAll
    static void stop() {
        smtp.stop();
        // Only the two keys that the tests change are put back.
        for (String key : new String[] {"SendConfirmMail.port", "SendConfirmMail.template"}) {
            Shark.getInstance().getProperties().setProperty(key, shipped.getProperty(key));
        }
    }

    @BeforeEach
    void settings() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        Properties settings = Shark.getInstance().getProperties();
        settings.setProperty("SendConfirmMail.port", String.valueOf(smtp.getSmtp().getPort()));
        // mailRules points the template at a missing file, so it is reset here.
        settings.setProperty("SendConfirmMail.template", shipped.getProperty("SendConfirmMail.template"));
    }

    /**
     * Reads the first part of the multipart message, which the assertions expect to be the HTML
     * text.
     */
    private static String html(MimeMessage message) throws Exception {
        return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
    }

    @Test
    void theProcessSendsTheConfirmationWithTheReportNumberFilledIn() throws Exception {
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_confirm", "mail=acc.klient@acc.example", "report_number=ZG/7");
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage message = smtp.getReceivedMessages()[0];
        assertEquals("Przyjecie zgloszenia", message.getSubject());
        assertEquals("workflow@localhost", message.getFrom()[0].toString());
        assertEquals("acc.klient@acc.example", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("<p>Zg\u0142oszenie ZG/7 przyj\u0119te.</p><p>Numer: ZG/7</p>", html(message));
        // Strips the activity id up to its last underscore, leaving the state word, here done.
        assertEquals("done", Platform.openActivity(process).replaceAll(".*_", ""));
    }

    @Test
    void mailRules() throws Exception {
        // a number that contains the placeholder is not replaced again; several recipients get one mail each
        String pattern = "@<span class=SpellE>nr_zgloszenia</span>@";
        // Two comma-separated recipients, so the wait below expects two messages.
        assertTrue(SendConfirmMail.sendMail("acc.a@acc.example, acc.b@acc.example", "workflow", "workflow",
                "X" + pattern));
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        assertEquals("<p>Zg\u0142oszenie X" + pattern + " przyj\u0119te.</p><p>Numer: X" + pattern + "</p>",
                html(smtp.getReceivedMessages()[0]));
        // a template that cannot be read: no mail goes out, and false
        smtp.purgeEmailFromAllMailboxes();
        // Appending .missing names a file that does not exist.
        Shark.getInstance().getProperties().setProperty("SendConfirmMail.template", shipped.getProperty("SendConfirmMail.template") + ".missing");
        assertFalse(SendConfirmMail.sendMail("acc.c@acc.example", "workflow", "workflow", "1"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void errorPaths() throws Exception {
        // the server refuses the account, or there is no server: false, and the process goes on
        assertEquals(false, SendConfirmMail.sendMail("acc.d@acc.example", "workflow", "wrong", "2"));
        int closed;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // that port with no listener, so the mail connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        Shark.getInstance().getProperties().setProperty("SendConfirmMail.port", String.valueOf(closed));
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_confirm", "mail=acc.e@acc.example", "report_number=3");
        assertEquals("done", Platform.openActivity(process).replaceAll(".*_", ""));
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}

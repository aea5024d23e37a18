/*
 * Tests MailClient against a GreenMail SMTP server on a free port that holds one account, so that
 * sign-in with a right and a wrong password can both be checked. Each test starts with empty
 * mailboxes. The client helper builds an authenticating client for that account with the given
 * password, and addresses reduces an address array to plain address strings.
 */
package com.talrarex.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.web.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailClientTest {

    private static GreenMail mail;

    @BeforeAll
    static void server() throws Exception {
        Platform.harness();
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP}));
        mail.start();
        // Registers the login accsmtp with password accpw. The client passes accsmtp as its second
        // argument.
        mail.setUser("acc.sender@acc.example", "accsmtp", "accpw");
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    /** A client signing in to the SMTP server, as P0010 SendMail makes it (no SSL or StartTLS flags). */
    private static MailClient client(String password) {
        return new MailClient("accsender", "accsmtp", password, "acc.example", "localhost", String.valueOf(mail.getSmtp().getPort()),
                "true", false, "acc.sender@acc.example", null, null);
    }

    private static List<String> addresses(Address[] addresses) {
        List<String> list = new ArrayList<String>();
        // getRecipients returns null when a message has no header of that type, so null becomes an
        // empty list.
        for (Address address : addresses == null ? new Address[0] : addresses) {
            list.add(((InternetAddress) address).getAddress());
        }
        return list;
    }

    @Test
    void sendsAnHtmlMailWithCopiesThroughTheSignedInServer() throws Exception {
        MailClient client = client("accpw");
        client.setSourceAddress("Workflow ACC");
        // The BCC copy is delivered too, so four messages are awaited: two TO, one CC and one BCC.
        // The subject is non-ASCII to check that it survives encoding.
        client.sendMessage(new String[] {"acc.a@acc.example", "acc.b@acc.example"}, new String[] {"acc.c@acc.example"},
                new String[] {"acc.d@acc.example"}, "Za\u017c\u00f3\u0142\u0107", "<b>tre\u015b\u0107</b>", true);
        assertTrue(mail.waitForIncomingEmail(5000, 4));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Za\u017c\u00f3\u0142\u0107", message.getSubject());
        // The source address is used as the personal name in front of the sender's address.
        assertEquals("Workflow ACC <acc.sender@acc.example>", message.getFrom()[0].toString());
        assertEquals(List.of("acc.a@acc.example", "acc.b@acc.example"), addresses(message.getRecipients(Message.RecipientType.TO)));
        assertEquals(List.of("acc.c@acc.example"), addresses(message.getRecipients(Message.RecipientType.CC)));
        assertTrue(message.getContentType().startsWith("text/html"));
        assertEquals("<b>tre\u015b\u0107</b>", message.getContent());
    }

    @Test
    void sendingRules() throws Exception {
        // attachments under the given names; plain text
        File a = File.createTempFile("acc", ".txt");
        Files.writeString(a.toPath(), "first");
        // The same file is attached twice under two names. The message then has three parts: the
        // text and two attachments, with part 2 being "two.txt".
        client("accpw").sendMessage("acc.a@acc.example", "Files", "see attached", new String[] {a.getPath(), a.getPath()},
                new String[] {"one.txt", "two.txt"});
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        Multipart parts = (Multipart) mail.getReceivedMessages()[0].getContent();
        assertEquals(3, parts.getCount());
        assertEquals("see attached", parts.getBodyPart(0).getContent());
        assertEquals("two.txt", parts.getBodyPart(2).getFileName());
        assertEquals("first", parts.getBodyPart(2).getContent());
        a.delete();
        // without SMTP authentication no account is needed
        mail.purgeEmailFromAllMailboxes();
        // With authentication "false", the password "x" and an account the server does not know
        // still lead to delivery.
        new MailClient("accother", "accother", "x", "acc.example", "localhost", String.valueOf(mail.getSmtp().getPort()), "false", false,
                "acc.other@acc.example", "false", "false").sendMessage("acc.e@acc.example", "Plain", "text", false);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        // The text is trimmed because the server may append a line break.
        assertEquals("text", ((String) mail.getReceivedMessages()[0].getContent()).trim());
        // the three-argument client (port 25, here the test server's) sends from user@host
        mail.purgeEmailFromAllMailboxes();
        MailClient shortClient = new MailClient("accthree", "x", "localhost");
        // The session is reachable from here, so its port is changed from 25 to the test server's
        // before sending.
        shortClient.session.getProperties().put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        shortClient.sendMessage("acc.f@acc.example", "Short", "text", false);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        // This client's sender is built as user@host.
        assertEquals(List.of("accthree@localhost"), addresses(mail.getReceivedMessages()[0].getFrom()));
    }

    @Test
    void aRefusedAccountFailsWithTheAttachmentOverload() {
        // A wrong password fails the sign-in with MessagingException, and nothing is delivered.
        assertThrows(MessagingException.class, () -> client("wrong").sendMessage("acc.a@acc.example", "S", "c", new String[0], new String[0]));
        assertEquals(0, mail.getReceivedMessages().length);
    }
}

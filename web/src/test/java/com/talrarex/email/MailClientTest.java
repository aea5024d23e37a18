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
        mail.setUser("t12.sender@t12.example", "t12smtp", "t12pw");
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
        return new MailClient("t12sender", "t12smtp", password, "t12.example", "localhost", String.valueOf(mail.getSmtp().getPort()),
                "true", false, "t12.sender@t12.example", null, null);
    }

    private static List<String> addresses(Address[] addresses) {
        List<String> list = new ArrayList<String>();
        for (Address address : addresses == null ? new Address[0] : addresses) {
            list.add(((InternetAddress) address).getAddress());
        }
        return list;
    }

    @Test
    void sendsAnHtmlMailWithCopiesThroughTheSignedInServer() throws Exception {
        MailClient client = client("t12pw");
        client.setSourceAddress("Workflow T12");
        client.sendMessage(new String[] {"t12.a@t12.example", "t12.b@t12.example"}, new String[] {"t12.c@t12.example"},
                new String[] {"t12.d@t12.example"}, "Za\u017c\u00f3\u0142\u0107", "<b>tre\u015b\u0107</b>", true);
        assertTrue(mail.waitForIncomingEmail(5000, 4));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Za\u017c\u00f3\u0142\u0107", message.getSubject());
        assertEquals("Workflow T12 <t12.sender@t12.example>", message.getFrom()[0].toString());
        assertEquals(List.of("t12.a@t12.example", "t12.b@t12.example"), addresses(message.getRecipients(Message.RecipientType.TO)));
        assertEquals(List.of("t12.c@t12.example"), addresses(message.getRecipients(Message.RecipientType.CC)));
        assertTrue(message.getContentType().startsWith("text/html"));
        assertEquals("<b>tre\u015b\u0107</b>", message.getContent());
    }

    @Test
    void sendingRules() throws Exception {
        // attachments under the given names; plain text
        File a = File.createTempFile("t12", ".txt");
        Files.writeString(a.toPath(), "first");
        client("t12pw").sendMessage("t12.a@t12.example", "Files", "see attached", new String[] {a.getPath(), a.getPath()},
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
        new MailClient("t12other", "t12other", "x", "t12.example", "localhost", String.valueOf(mail.getSmtp().getPort()), "false", false,
                "t12.other@t12.example", "false", "false").sendMessage("t12.e@t12.example", "Plain", "text", false);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals("text", ((String) mail.getReceivedMessages()[0].getContent()).trim());
    }

    @Test
    void aRefusedAccountFailsWithTheAttachmentOverload() {
        assertThrows(MessagingException.class, () -> client("wrong").sendMessage("t12.a@t12.example", "S", "c", new String[0], new String[0]));
        assertEquals(0, mail.getReceivedMessages().length);
    }
}

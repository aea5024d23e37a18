/* Stand-in for the workflow platform (see README): the platform's mail sender. It is on when Shark.conf sets
 * MailSender.enabled=true and sends at once through the SMTP server MailSender.smtpHost (default localhost),
 * MailSender.smtpPort (default 25). */
package com.talrarex.email.buffer;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.springframework.mail.javamail.MimeMessageHelper;

public class BufferedMailSender {

    private static final BufferedMailSender INSTANCE = new BufferedMailSender();

    public static BufferedMailSender getInstance() {
        return INSTANCE;
    }

    public boolean enabled() {
        return Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty("MailSender.enabled", "false"));
    }

    public MimeMessage createMimeMessage() {
        Properties settings = Shark.getInstance().getProperties();
        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", settings.getProperty("MailSender.smtpHost", "localhost"));
        properties.put("mail.smtp.port", settings.getProperty("MailSender.smtpPort", "25"));
        return new MimeMessage(Session.getInstance(properties));
    }

    public void send(MimeMessageHelper message) throws MessagingException {
        Transport.send(message.getMimeMessage());
    }
}

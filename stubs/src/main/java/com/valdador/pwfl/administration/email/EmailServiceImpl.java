/* Stand-in for the workflow platform (see README): sends a mail with javax.mail to the SMTP server of the configuration. */
package com.valdador.pwfl.administration.email;

import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.springframework.stereotype.Service;

@Service
public class EmailServiceImpl implements EmailService {

    @Override
    public void send(EmailMessage message, final EmailConfiguration configuration) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", configuration.getSmtpMailServer());
        properties.put("mail.smtp.port", String.valueOf(configuration.getSmtpPortNumber()));
        boolean auth = configuration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.PASSWORD;
        properties.put("mail.smtp.auth", String.valueOf(auth));
        properties.put("mail.smtp.ssl.enable", String.valueOf(configuration.isUseSSL()));
        properties.put("mail.smtp.starttls.enable", String.valueOf(configuration.isUseStartTLS()));
        Session session = Session.getInstance(properties, !auth ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(configuration.getSmtpUser(), configuration.getEncryptedUserPassword());
            }
        });
        session.setDebug(configuration.isDebug());
        MimeMessage mime = new MimeMessage(session);
        mime.setFrom(new InternetAddress(configuration.getEmail()));
        addRecipients(mime, Message.RecipientType.TO, message.getRecipients());
        addRecipients(mime, Message.RecipientType.CC, message.getCopyRecipients());
        addRecipients(mime, Message.RecipientType.BCC, message.getHiddenCopyRecipients());
        mime.setSubject(message.getSubject(), "UTF-8");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(message.getContent() == null ? "" : message.getContent(), "UTF-8", message.isHtml() ? "html" : "plain");
        multipart.addBodyPart(body);
        for (EmailAttachment attachment : message.getAttachments()) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new FileDataSource(attachment.getFile())));
            part.setFileName(attachment.getName());
            multipart.addBodyPart(part);
        }
        mime.setContent(multipart);
        Transport.send(mime);
    }

    private static void addRecipients(MimeMessage mime, Message.RecipientType type, List<String> addresses) throws MessagingException {
        if (addresses != null) {
            for (String address : addresses) {
                mime.addRecipient(type, new InternetAddress(address));
            }
        }
    }
}

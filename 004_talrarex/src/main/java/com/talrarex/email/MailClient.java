/*
 * Sends mail over SMTP and can read or purge a POP3 inbox, all through one JavaMail session built
 * in the constructor. The constructor stores the credentials, fills the session properties from
 * its arguments and system parameters, and registers this object as the session's authenticator,
 * so getPasswordAuthentication supplies the login whenever the transport asks. The text-only send
 * path builds a single-part message and retries on failure, while the attachment path builds a
 * multipart message and sends once. setSourceAddress changes the sender display name for all later
 * sends on this instance.
 */
package com.talrarex.email;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Authenticator so that the session created in the constructor calls back into this object
 * for the SMTP login.
 */
public class MailClient extends Authenticator {

    public static Logger log = LoggerFactory.getLogger(MailClient.class);
    /**
     * Bit flags for checkInbox; SHOW_AND_CLEAR is 1 | 2 = 3, so it turns on both the show and the
     * clear branch.
     */
    public static final int SHOW_MESSAGES = 1;
    public static final int CLEAR_MESSAGES = 2;
    public static final int SHOW_AND_CLEAR = 3;
    /**
     * Read once when the class loads; the constructor reads the same parameter again for each
     * instance.
     */
    public static final String TIMEOUT = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT);
    /**
     * Built as user@host in the constructor and used only in log lines; the From header comes from
     * Email instead.
     */
    protected String from;
    /**
     * Optional display name paired with Email in the From header; null or blank means the bare
     * address is used.
     */
    private String sSourceAddress;
    protected Session session;
    protected PasswordAuthentication authentication;
    /**
     * Address used in the From header of every message and as the SMTP submitter property.
     */
    protected String Email;

    /**
     * Short form: one login for POP3 and SMTP, host as both incoming and outgoing server, port 25,
     * no SMTP auth, SSL, STARTTLS or debug, and sender user@host.
     */
    public MailClient(String user, String password, String host) {
        this(user, user, password, host, host, "25", "false", false, user + '@' + host, "false", "false");
    }

    /**
     * sSMTPAuth is compared by calling a method on it, so it must not be null; the SSL and
     * STARTTLS flags tolerate null because the literal is on the left.
     */
    public MailClient(String user, String smtpuser, String password, String host, String outhost, String sSMTPPort, String sSMTPAuth,
            boolean debug, String sEmail, String sUseSsl, String sStartTls) {
        from = user + '@' + host;

        Email = sEmail;

        log.debug(Email + " " + user + " " + smtpuser + " " + host + " " + outhost + " " + from + " " + debug + " " + sSMTPPort);

        // An empty SMTP login falls back to the mailbox user, so from here smtpuser is null only
        // when user is null.
        if (smtpuser == null || smtpuser.compareToIgnoreCase("") == 0) {
            smtpuser = user;
        }
        authentication = new PasswordAuthentication(smtpuser, password);

        Properties props = new Properties();
        // With no login name the session stays null; the array-based text send checks for this and
        // only logs a warning.
        if (smtpuser != null) {

            props.put("mail.user", smtpuser);
            props.put("mail.password", password);
            props.put("mail.host", outhost);
            props.put("mail.smtp.submitter", Email);

            props.put("mail.debug", debug ? "true" : "false");

            // POP3 is the store protocol that checkInbox reads; SMTP is the transport used by
            // Transport.send.
            props.put("mail.store.protocol", "pop3");
            props.put("mail.transport.protocol", "smtp");

            props.put("mail.smtp.port", sSMTPPort);

            props.put("mail.pop.port", "110");

            // The same value bounds both connecting and each socket read.
            String timeout = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT);
            props.put("mail.smtp.connectiontimeout", timeout);
            props.put("mail.smtp.timeout", timeout);

            // SSL and STARTTLS settings only take effect when SMTP auth is on; with auth off both
            // flags are ignored.
            if (sSMTPAuth.compareToIgnoreCase("true") == 0) {
                props.put("mail.smtp.auth", "true");

                if ("true".equalsIgnoreCase(sUseSsl)) {
                    // Implicit SSL: the socket factory wraps the connection on the SMTP port
                    // itself, and fallback false stops a retry over a plain socket.
                    props.put("mail.smtp.socketFactory.port", sSMTPPort);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                }

                if ("true".equalsIgnoreCase(sStartTls)) {
                    props.put("mail.smtp.starttls.enable", "true");
                }
            }

            // Passing this as the authenticator makes the session call getPasswordAuthentication
            // when mail.smtp.auth is true.
            session = Session.getInstance(props, this);

            // A system parameter can force protocol tracing even when the caller passed debug
            // false; the trace goes to this class's logger instead of standard output.
            boolean forcedDebug = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG);

            if (debug || forcedDebug) {
                session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
                session.setDebug(Boolean.TRUE);
            }
        }
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }

    public void sendMessage(String to, String subject, String content, boolean html) throws MessagingException, UnsupportedEncodingException {
        final String[] tos = {to};
        sendMessage(tos, null, null, subject, content, html);
    }

    /**
     * Recipient arrays may be null; a null session skips sending with only a warning.
     */
    public void sendMessage(String to[], String cc[], String bcc[], String subject, String content, boolean html) throws MessagingException, UnsupportedEncodingException {
        // Up to six attempts; each failure is logged, and all but the last are followed by a
        // random pause.
        final int tryCount = 6;
        if (session != null) {
            log.debug("SENDING message from " + this.Email + " to " + Arrays.toString(to));
            log.debug("SENDING copy to " + Arrays.toString(cc));
            log.debug("SENDING as hidden copy to " + Arrays.toString(bcc));
            final MimeMessage msg = new MimeMessage(session);

            if (html) {
                msg.setContent(content, "text/html; charset=UTF-8");
            } else {
                msg.setText(content);
            }
            // A blank display name gives the bare address; otherwise the name is encoded into the
            // header, which can throw UnsupportedEncodingException to the caller here.
            if (StringUtils.isBlank(sSourceAddress)) {
                msg.setFrom(new InternetAddress(this.Email));
            } else {
                msg.setFrom(new InternetAddress(this.Email, sSourceAddress));
            }

            addRecipients(msg, Message.RecipientType.TO, to);
            addRecipients(msg, Message.RecipientType.CC, cc);
            addRecipients(msg, Message.RecipientType.BCC, bcc);

            msg.setSubject(subject, "UTF-8");
            msg.setSentDate(new Date());

            // On success the method returns at once; only a MessagingException leads to another
            // try.
            for (int i = 0; i < tryCount; i++) {
                try {
                    Transport.send(msg);
                    return;
                } catch (MessagingException me) {
                    log.error(me.getMessage(), me);
                    if (i < tryCount - 1) {
                        Random random = new Random();
                        try {
                            // nextInt(10) yields 0 to 9, so the wait is 4 to 13 seconds, spreading
                            // retries out.
                            TimeUnit.SECONDS.sleep(random.nextInt(10) + 4);
                        } catch (InterruptedException ie) {
                            log.error(ie.getMessage(), ie);
                            // Restores the interrupt flag before aborting, so the caller can still
                            // see that the thread was interrupted.
                            Thread.currentThread().interrupt();
                            throw new MessagingException("Interrupted while waiting to resend message.", ie);
                        }
                    } else {
                        log.error("Failed to send message from: " + this.from + " to: " + Arrays.toString(to) + " in " + tryCount + " attempts.");
                    }
                    // Reached only on the sixth failure, after the summary line above; the new
                    // exception does not carry the last cause, which is only in the log.
                    if (i == tryCount - 1) {
                        throw new MessagingException("Failed to send message due to the attempt limit.");
                    }
                }
            }
        } else {
            log.warn("Session is null. Can't send email to:" + Arrays.toString(to));
        }
    }

    /**
     * Attachment send with a plain-text body.
     */
    public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames) throws MessagingException {
        this.sendMessage(to, subject, content, asFilePaths, asFileNames, false);
    }

    public void sendMessage(String to, String subject, String content, String[] asFilePaths, String[] asFileNames, boolean isHtml) throws MessagingException {
        final String[] tos = {to};
        sendMessage(tos, null, null, subject, content, asFilePaths, asFileNames, isHtml);
    }

    /**
     * Sends once with no retry, so any transport failure goes straight to the caller. asFilePaths
     * must not be null; pass an empty array for no attachments.
     */
    public void sendMessage(String to[], String cc[], String bcc[], String subject, String content, String asFilePaths[], String asFileNames[], boolean isHtml) throws MessagingException {
        log.debug("SENDING2 message from " + this.Email + " to " + Arrays.toString(to));
        log.debug("SENDING2 copy to " + Arrays.toString(cc));
        log.debug("SENDING2 as hidden copy to " + Arrays.toString(bcc));
        MimeMessage msg = new MimeMessage(session);

        addRecipients(msg, Message.RecipientType.TO, to);
        addRecipients(msg, Message.RecipientType.CC, cc);
        addRecipients(msg, Message.RecipientType.BCC, bcc);

        msg.setSubject(subject, "UTF-8");

        // The body is added first so it is the first part of the multipart, ahead of the
        // attachments.
        BodyPart messageBodyPart = new MimeBodyPart();

        if (isHtml) {
            messageBodyPart.setContent(content, "text/html; charset=UTF-8");
        } else {
            messageBodyPart.setText(content);
        }

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        // Each file is paired by index with its display name, so asFileNames must be at least as
        // long as asFilePaths.
        for (int i = 0; i < asFilePaths.length; i++) {
            messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(asFilePaths[i]);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(asFileNames[i]);
            multipart.addBodyPart(messageBodyPart);
        }

        // An encoding failure on the display name is only logged, and sending goes on without this
        // From header.
        try {
            if (StringUtils.isBlank(sSourceAddress)) {
                msg.setFrom(new InternetAddress(this.Email));
            } else {
                msg.setFrom(new InternetAddress(this.Email, sSourceAddress));
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        msg.setContent(multipart);
        msg.setSentDate(new Date());

        Transport.send(msg);
    }

    /**
     * A null array adds nothing of that type. Each entry is passed as a string that JavaMail
     * parses as a comma-separated list, so one entry may hold several addresses.
     */
    private void addRecipients(MimeMessage msg, Message.RecipientType recipientType, String[] values) throws MessagingException {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                msg.addRecipients(recipientType, values[i]);
            }
        }
    }

    /**
     * This method can be useful for debugging purposes
     *
     * Store i folder sa zamykane w kazdym przypadku
     */
    public void checkInbox(int mode) throws MessagingException, IOException {
        // Mode 0 returns before connecting; for example mode 3 logs "Show and Clear" and runs both
        // branches.
        if (mode == 0) {
            return;
        }
        boolean show = (mode & SHOW_MESSAGES) > 0;
        boolean clear = (mode & CLEAR_MESSAGES) > 0;
        final String action = (show ? "Show" : "") + (show && clear ? " and " : "") + (clear ? "Clear" : "");
        log.debug(action + " INBOX for " + from);
        // The store uses the session's POP3 settings and this object's credentials.
        final Store store = session.getStore();

        store.connect();
        try {
            final Folder root = store.getDefaultFolder();
            final Folder inbox = root.getFolder("inbox");

            // Read-write is needed so the DELETED flags set below can be stored.
            inbox.open(Folder.READ_WRITE);
            try {
                final Message[] msgs = inbox.getMessages();
                if (msgs.length == 0 && show) {
                    log.debug("No messages in inbox");
                }
                for (int i = 0; i < msgs.length; i++) {
                    MimeMessage msg = (MimeMessage) msgs[i];
                    if (show) {
                        log.debug("    From: " + msg.getFrom()[0]);
                        log.debug(" Subject: " + msg.getSubject());
                        log.debug(" Content: " + msg.getContent());
                    }
                    if (clear) {
                        msg.setFlag(Flags.Flag.DELETED, true);
                    }
                }
            } finally {
                // close(true) expunges, so messages flagged DELETED above are removed from the
                // server here; with clear off nothing is flagged.
                inbox.close(true);
            }
        } finally {
            store.close();
        }
    }

    /**
     * Applies to every send made after this call on this instance.
     */
    public void setSourceAddress(String sourceAddress) {
        this.sSourceAddress = sourceAddress;
    }
}

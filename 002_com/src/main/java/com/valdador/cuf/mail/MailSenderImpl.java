/*
 * Sends mail through the system email service, first turning either configuration type into an
 * EmailConfiguration and either recipient form into Addresses so that one send path handles
 * everything. That path sends one message to all direct recipients or one message per recipient,
 * and records each address as sent or failed in a SendReport. For mails with attachments, it
 * copies stored documents into temporary files and removes them after sending.
 */
package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFile;

import javax.mail.MessagingException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of {@link MailSender} sending emails through the system email service.
 */

@Deprecated(since = "4.2", forRemoval = true)
public class MailSenderImpl implements MailSender {

    private static final Logger log = Logger.getLogger(MailSenderImpl.class);

    @Override
    public SendReport send(MailConfiguration cfg, MailContent content, List<String> recipients) {
        // A bare list becomes Addresses with empty copy lists and sendAsOne false, so every
        // recipient gets a separate message.
        return send(cfg, content, new Addresses(recipients));
    }

    @Override
    public SendReport send(MailConfiguration cfg, MailContent content, Addresses addresses) {
    	
    	// The system configuration already holds an EmailConfiguration, so it is passed on without
    	// rebuilding.
    	if(cfg instanceof SystemMailConfiguration) {
    		SystemMailConfiguration systemMailConfiguration = (SystemMailConfiguration) cfg;
    		EmailConfiguration emailConfiguration = systemMailConfiguration.getEmailConfiguration();
    		return send(emailConfiguration, content, addresses);
    	}
    	
        // Element 0 is the part before the first "@", so a source of name@host gives name; with no
        // "@" the whole address is used.
        String[] source = cfg.getSourceMail().split("@");
        // Integer.valueOf throws NumberFormatException if the configured port is not a number.
        // SMTP authentication uses a password only when it is enabled, and none otherwise.
        EmailConfiguration emailConfiguration = EmailConfiguration.builder()
                .mailUser(source[0])
                .smtpUser(cfg.getUser())
                .encryptedUserPassword(cfg.getPassword())
                .smtpMailServer(cfg.getHost())                
                .smtpPortNumber(Integer.valueOf(cfg.getSmtpPort()))
                .emailAuthenticationMethod(cfg.isSmtpAuthEnabled() ? EmailAuthenticationMethod.PASSWORD : EmailAuthenticationMethod.NONE)
                .debug(false)
                .email(cfg.getSourceMail())
                .useSSL(cfg.isSslEnabled())
                .useStartTLS(cfg.isTlsEnabled())
                .build();

        return send(emailConfiguration, content, addresses);
    }

    @Override
    public SendReport send(EmailConfiguration cfg, MailContent content, List<String> recipients) {
        return send(cfg, content, new Addresses(recipients));
    }

    @Override
    public SendReport send(EmailConfiguration emailConfiguration, MailContent content, Addresses addresses) {
        SendReport report = new SendReport();
        // All direct addresses share one message, so they succeed or fail together in the report.
        if (addresses.isSendAsOne()) {
            try {
                send(emailConfiguration, addresses.getDirectAddresses(), addresses.getCopyAddresses(), addresses.getHiddenCopyAddresses(), content);
                report.getSuccessfulEmails().addAll(addresses.getDirectAddresses());
            } catch (MessagingException e) {
                report.getFailedEmails().addAll(addresses.getDirectAddresses());
                log.warn(e.getMessage());
            }
        } else {
            // A failure for one address is logged and recorded, and the loop goes on. Copy and
            // hidden copy recipients get every one of these messages. Only MessagingException is
            // caught, so runtime errors, such as a failed document copy, stop the whole send.
            for (String mail : addresses.getDirectAddresses()) {
                try {
                    send(emailConfiguration, Collections.singletonList(mail), addresses.getCopyAddresses(), addresses.getHiddenCopyAddresses(), content);
                    report.getSuccessfulEmails().add(mail);
                } catch (MessagingException e) {
                    report.getFailedEmails().add(mail);
                    log.warn(e.getMessage());
                }
            }
        }
        return report;
    }

    private void send(EmailConfiguration emailConfiguration, List<String> recipients, List<String> copyRecipients, List<String> hiddenCopyrecipients, MailContent content) throws MessagingException {
        // The service is looked up from the Spring context on each send.
        EmailService emailService = SpringContext.getBean(EmailService.class);
        // Content is always sent as HTML.
        EmailMessage emailMessage = EmailMessage.builder()
                .recipients(recipients)
                .copyRecipients(copyRecipients)
                .hiddenCopyRecipients(hiddenCopyrecipients)
                .subject(content.getSubject())
                .content(content.getContent())
                .isHtml(true)
                .build();

        if (content.hasAttachment()) {
            List<FileAttachment> attachments = content.getAttachedFiles();
            // Stored documents are copied to temporary files and appended to the list returned by
            // getAttachedFiles before the attachments are built.
            List<TempFile> tempFiles = attachDocuments(content, attachments);
            
            List<EmailAttachment> emailAttachments = attachments.stream()
            		.map(attachment -> new EmailAttachment(new File(attachment.getPath()), attachment.getName()))
            		.collect(Collectors.toList());
            emailMessage.setAttachments(emailAttachments);
            // Temp files are deleted once the send finishes, whether or not it succeeds.
            try {
                emailService.send(emailMessage, emailConfiguration);
            } finally {
                deleteTempFiles(tempFiles);
            }
        } else {
            emailService.send(emailMessage, emailConfiguration);
        }
    }


    /**
     * Takes each document id from the map, copies the stored file to a temporary file and adds it
     * under the mapped name. If a copy fails, the temporary files created so far are deleted
     * before the exception is rethrown.
     */
    private List<TempFile> attachDocuments(MailContent content, List<FileAttachment> attachments) {
        Map<Long, String> documentsNames = content.getDocuments();

        List<TempFile> tempFiles = new ArrayList<>();
        try {

        for (Long fileId : documentsNames.keySet()) {
            TempFile tempFile = createTempFile(fileId);
            if (tempFile != null) {
                tempFiles.add(tempFile);
                attachments.add(new FileAttachment(documentsNames.get(fileId), tempFile.getFile().getPath()));
            }
        }
        } catch (RuntimeException e) {
            deleteTempFiles(tempFiles);
            throw e;
        }
        return tempFiles;
    }

    private void deleteTempFiles(List<TempFile> tempFiles) {
        for (TempFile tempFile : tempFiles) {
            // deleteQuietly ignores missing files and deletion errors.
            FileUtils.deleteQuietly(tempFile.getFile());
        }
    }

    /**
     * The stream is closed by try-with-resources. On any error the partial file is removed and the
     * error is wrapped in a RuntimeException, so callers never receive a half-written file.
     */
    private TempFile createTempFile(Long fileId) {
        TempFile tempFile = new TempFile();

        try (InputStream is = ServiceFactory.getFileService().getFileInputStream(fileId)) {
            FileUtils.copyInputStreamToFile(is, tempFile.getFile());
        } catch (Exception ex) {
            FileUtils.deleteQuietly(tempFile.getFile());
            throw new RuntimeException("An error occurred while creating the temporary file", ex);
        }
        return tempFile;
    }
}

/*
 * Sends one HTML mail: each attached document's stored file is first copied to a temporary file,
 * those files are attached under the documents' file names, and the message goes out through the
 * EmailService bean with the default mail configuration. The temporary files are deleted
 * afterwards whether or not sending succeeds.
 */
package com.valdador.cuf.automatictask.mail;

import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;

/**
 * Sends one HTML mail through the system mail account, with archive documents attached under
 * their file names.
 */
public class SendMailSender {

	/**
	 * Eagerly created shared instance; the class has no fields, so sharing it keeps no state
	 * between sends.
	 */
	private static final SendMailSender instance = new SendMailSender();

	public static SendMailSender getInstance() {
		return instance;
	}

	public void send(String to, String subject, String content, List<WfDocument> attachments) throws MessagingException {
		List<TempFile> tempFiles = new ArrayList<>();
		try {
			List<EmailAttachment> files = new ArrayList<>();
			// A null attachment list is treated as empty, so the mail is sent with no attachments.
			for (WfDocument document : attachments == null ? new ArrayList<WfDocument>() : attachments) {
				TempFile tempFile = new TempFile();
				// The file is registered before it is filled, so the finally block also deletes it
				// when the copy fails.
				tempFiles.add(tempFile);
				try (InputStream is = ServiceFactory.getFileService().getFileInputStream(document.getFile().getId())) {
					FileUtils.copyInputStreamToFile(is, tempFile.getFile());
				} catch (Exception e) {
					// Any read or copy failure aborts the whole send as a MessagingException
					// naming the file id; no partial mail goes out.
					throw new MessagingException("Cannot read document " + document.getFile().getId(), e);
				}
				files.add(new EmailAttachment(tempFile.getFile(), document.getFile().getFileName()));
			}
			// Content is sent as HTML, so plain-text content with markup characters is rendered as
			// markup.
			EmailMessage message = EmailMessage.builder().recipient(to).subject(subject).content(content).isHtml(true).build();
			message.setAttachments(files);
			// The beans are looked up from the Spring context on each call because the class is
			// not itself a managed bean.
			SpringContext.getBean(EmailService.class).send(message,
					SpringContext.getBean(EmailConfigurationService.class).getDefaultConfiguration());
		} finally {
			// Deletion is quiet, so a cleanup failure never hides the original exception.
			for (TempFile tempFile : tempFiles) {
				FileUtils.deleteQuietly(tempFile.getFile());
			}
		}
	}
}

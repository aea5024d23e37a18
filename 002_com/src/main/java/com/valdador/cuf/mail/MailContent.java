package com.valdador.cuf.mail;

import java.util.List;
import java.util.Map;

/**
 * Interface representing mail content, including subject, content and optional
 * attachments.
 */
public interface MailContent {

	/**
	 * @return email subject.
	 */
	String getSubject();

	/**
	 * @return email content.
	 */
	String getContent();

	/**
	 * Decides whether attached files and stored documents are handled at all; when false both are
	 * ignored on sending.
	 */
	boolean hasAttachment();

	/**
	 * @return Returns a list of attachments of the mail sent.
	 */
	List<String> getAttachments();

	/**
	 * @return Returns list of file attachments to be sent with email.
	 */
	List<FileAttachment> getAttachedFiles();

	/**
	 * @return Documents stored in the system to be sent with email. The key of
	 *         map is the file id, while the value is the name under which the
	 *         file should be sent.
	 */
	Map<Long, String> getDocuments();
}

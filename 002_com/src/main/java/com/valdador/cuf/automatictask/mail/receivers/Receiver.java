package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.pwfl.archive.WfDocument;

import javax.mail.MessagingException;

import java.util.List;

/**
 * Implementations append each address they mail to excludedEmails, letting several receivers in
 * one task avoid duplicates.
 */
public interface Receiver {

	ReceiverTypes getType();
	
	void send(String receiverId, String subject, String content, List<WfDocument> attachments, List<String> excludedEmails, String processId) throws MessagingException;
}

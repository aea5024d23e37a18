package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.archive.WfDocument;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EmailReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.EMAIL;
	}

	/**
	 * Wysyłanie wiadomości email na adres podany w polu receiverId.
	 * 
	 * @param receiverId
	 * @param subject
	 * @param content
	 * @param attachments
	 * @param excludedEmails
	 * @param processId
	 * @throws MessagingException
	 */
	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments, List<String> excludedEmails, String processId)
			throws MessagingException {
		// The shared list is both the skip filter and the record of delivered addresses; it must
		// be mutable, and the comparison is exact, so case or surrounding spaces make a second
		// send possible.
		String address = receiverId;

		if (!excludedEmails.contains(address)) {
			SendMailSender.getInstance().send(address, subject, content, attachments);
			excludedEmails.add(address);
		}
	}

}

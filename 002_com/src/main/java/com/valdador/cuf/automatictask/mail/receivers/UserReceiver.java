package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UserReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.USER;
	}

	/**
	 * Wysłanie wiadomości do użytkownika, którego nazwę podano w "receiverId".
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
		String userName = receiverId;
		
		UserService userService = ServiceFactory.getUserService();
		// The receiver id is a user name, not an address; the mail goes to the email stored on
		// that account.
		User user = userService.getUser(userName, new String[0]);
		
		// Skipping an already recorded address means a user named by several receivers gets one
		// message.
		if (!excludedEmails.contains(user.getEmail())) {
			SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
			excludedEmails.add(user.getEmail());
		}
	}
}

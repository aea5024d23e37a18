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
public class GroupReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.GROUP;
	}

	/**
	 * Wysłanie wiadomości do wszystkich użytkowników z grupy podanej w "receiverId".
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
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments, List<String> excludedEmails, String processId) throws MessagingException {
		String groupName = receiverId;
		
		UserService userService = ServiceFactory.getUserService();
		// The "users" argument asks the group to be loaded with its members so getUsers can be
		// iterated here.
		for(User user : userService.getGroup(groupName, "users").getUsers()) {
			// Members with the same address receive one message; the address is recorded only
			// after a successful send.
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}

}

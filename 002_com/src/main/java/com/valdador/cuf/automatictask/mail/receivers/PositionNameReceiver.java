package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PositionNameReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.POSITION_BY_NAME;
	}

	/**
	 * Wysłanie wiadomości do użytkowników na stanowiskach, których nazwę podano w "receiverId".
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
		String positionName = receiverId;
		
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		// Every position carrying this name is included, so one name can reach users in many
		// units.
		for(Position position : positionFinder.findByName(positionName, "user")) {
			User user = position.getUser();
			// A user holding two positions of the same name is mailed once thanks to the shared
			// list.
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}

}

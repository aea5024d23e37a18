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
public class PositionSymbolReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.POSITION_BY_SYMBOL;
	}

	/**
	 * Wysłanie wiadomości do użytkownika na stanowisku, którego symbol podano w "receiverId".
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
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		String positionSymbol = receiverId;

		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		// Symbol selects one position; the "user" argument loads its occupant for the call below.
		Position position = positionFinder.findBySymbol(positionSymbol, "user");
		User user = position.getUser();
		if (!excludedEmails.contains(user.getEmail())) {
			SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
			excludedEmails.add(user.getEmail());
		}
	}

}

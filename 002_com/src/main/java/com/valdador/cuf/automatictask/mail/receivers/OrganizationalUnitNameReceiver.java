package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OrganizationalUnitNameReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.OU_BY_NAME;
	}

	/**
	 * Wysłanie wiadomości do wszystkich pracowników w dziale, którego nazwę podano w "receiverId".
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
		String organizationalUnitName = receiverId;
		
		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		// Several units may share a name, so every match is processed and each gets its own pass
		// over all positions.
		for(OrganizationalUnit ou : ouFinder.findByName(organizationalUnitName, new String[0])) {
			// All positions are loaded with unit and user for every unit found; with N units this
			// is N full scans.
			for(Position position : positionFinder.getAll("organizationalUnit", "user")) {
				if(position.getOrganizationalUnit().equals(ou)) {
					// A vacant position may have no user, and getUser results are used directly.
					User user = position.getUser();
					if (!excludedEmails.contains(user.getEmail())) {
						SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
						excludedEmails.add(user.getEmail());
					}
				}
			}
		}
	}
}

package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OrganizationalUnitSymbolReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.OU_BY_SYMBOL;
	}

	/**
	 * Wysłanie wiadomości do wszystkich pracowników w dziale, którego symbol podano w "receiverId".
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
		String organizationalUnitSymbol = receiverId;
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		StructureService structureService = ServiceFactory.getStructureService();
		// Symbol identifies a single unit; if none exists the null value is compared with equals
		// and no position matches.
		OrganizationalUnit organizationalUnit = structureService.getOrganizationalUnit(organizationalUnitSymbol, new String[0]);
		// Positions are filtered in memory by unit equality, relying on OrganizationalUnit.equals.
		for(Position position : positionFinder.getAll("organizationalUnit", "user")) {
			if(position.getOrganizationalUnit().equals(organizationalUnit)) {
				User user = position.getUser();
				if (!excludedEmails.contains(user.getEmail())) {
					SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
					excludedEmails.add(user.getEmail());
				}
			}
		}
	}

}

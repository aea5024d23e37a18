package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import javax.mail.MessagingException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Reads recipients from a process variable at send time, so the same task can reach different
 * people per process.
 */
@Component
public class EmailsInVariableReceiver implements Receiver {

	private Logger log = Logger.getLogger(EmailsInVariableReceiver.class);
	
	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.VAR_EMAIL;
	}

	/**
	 * Wysłanie wiadomości do użytkowników, których adresy email zapisane są we wskazanej zmiennej procesowej 
	 * (jeśli adresów email, które znajdują się w zmiennej jest więcej niż jeden są one rodzielone średnikiem).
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
		String variableId = receiverId;
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContext = processService.getProcessContext(processId);
		String receivers[] =  processContext.get(variableId).toString().split(";");
		
		for (String sAddress : receivers) {
			// Only the presence of an at sign is checked: "jan" is logged and skipped, "a@b@c"
			// passes; the unsplit string is what gets sent and recorded.
			String validAddress[] = sAddress.split("@");
			if(validAddress.length > 1) {
				// Checked after validation so an invalid entry is never recorded in the shared
				// list.
				if (!excludedEmails.contains(sAddress)) {
					SendMailSender.getInstance().send(sAddress, subject, content, attachments);
					excludedEmails.add(sAddress);
				}
			} else {
				log.warn("Niepoprawny adres email");
			}
		}				
	}

}

package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import javax.mail.MessagingException;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class UsersInVariableReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.VAR_USER;
	}

	/**
	 * Wysłanie wiadomości do użytkowników, których nazwy są zapisane we wskazanej zmiennej procesowej 
	 * (jeśli użytkowników, których nazwy znajdują się w zmiennej jest więcej niż jeden są one rodzielone średnikiem).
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
		UserService userService = ServiceFactory.getUserService();
		Map<String, Object> processContext = processService.getProcessContext(processId);
		// Same null and whitespace rules as the email variable: "jan;ola" looks up two users, and
		// " ola" is looked up with the space.
		String receivers[] =  processContext.get(variableId).toString().split(";");
		
		for (String sUserName : receivers) {
			// Unlike the email variant, entries are not validated here; an unknown name depends on
			// what getUser returns.
			User user = userService.getUser(sUserName, new String[0]);
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}


}

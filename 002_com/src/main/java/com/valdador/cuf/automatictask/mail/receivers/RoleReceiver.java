package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RoleReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.ROLE;
	}

	/**
	 * Wysłanie wiadomości do wszystkich użytkowników posiadających rolę, której id podano w "receiverId".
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
		String roleId = receiverId;
		ProcessService processService = ServiceFactory.getProcessService();
		// The role is defined per package and process definition, so those ids come from the
		// running process.
		com.valdador.pwfl.workflow.process.Process process =  processService.getProcess(processId, "processDefinition");
		String packageId = process.getProcessDefinition().getPackageId();
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		RoleService roleService = ServiceFactory.getRoleService();
		UserFinder userFinder = FinderFactory.getUserFinder();
		Role role = roleService.getRole(packageId, processDefId, roleId);
		// Every user in the system is checked for the role, one service call per user, so cost
		// grows with the user count.
		for(User user : userFinder.getAll(new String[0])) {
			if(roleService.doesUserHasRole(user.getUserName(), role.getId())) {
				// An address is recorded only after send returns; a MessagingException stops the
				// loop and leaves later users unmailed.
				if (!excludedEmails.contains(user.getEmail())) {
					SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
					excludedEmails.add(user.getEmail());
				}
			}
		}
	}

}

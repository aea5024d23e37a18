package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;

import javax.mail.MessagingException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ExecutorReceiver implements Receiver {

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.EXECUTOR;
	}

	/**
	 * Wysłanie wiadomości do użytkownika, który wykonał zadanie, którego id definicji podano w "receiverId".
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
		String activityDefId = receiverId;
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		// Takes the first activity in finder order whose definition id matches; if that definition
		// occurred several times in the process, later executions are ignored.
		List<Activity> listActivity = activityFinder.findByProcessId(processId, new String[0]);
		String sActivityId = null;
		for(Activity activity : listActivity) {
			if(activity.getActivityDefinitionId().equals(activityDefId)) {
				sActivityId = activity.getActivityId();
				break;
			}
		}
		// If no activity matched, there is no executor to notify.
		if (sActivityId == null) {
			return;
		}
		ActivityService activityService = SpringContext.getBean(ActivityService.class);
		ActivityEntity activity =  (ActivityEntity) activityService.getActivity(processId, sActivityId, new String[0]);
		UserService userService = ServiceFactory.getUserService();
		// The resource id of the activity is treated as a user name; the mail goes to that user's
		// stored address.
		String executor = activity.getResourceId();
		User user = userService.getUser(executor, new String[0]);
		
			// A user without an email yields a null address, which is checked against and added to
			// the shared list like any other value.
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
	}

}

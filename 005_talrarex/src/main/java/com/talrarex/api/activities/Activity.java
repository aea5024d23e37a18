/*
 * Holds one workflow activity's identifiers, name, description and timestamps, and lets a user
 * open that activity in the Shark engine. Each timestamp is stored twice, as epoch milliseconds
 * and as a Date, and each setter writes both forms. openActivity and getContextMap look the
 * activity up by the processId and activityId fields, so those setters must be called first.
 * Opening connects to execution administration as the user and checks that the user holds the
 * assignment. It refuses a suspended activity, and on first acceptance it moves the activity to
 * open.running and records the accepted time through DBManagement.
 */
package com.talrarex.api.activities;

import com.talrarex.database.DBManagement;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class Activity {
	private static Logger log = Logger.getLogger(Activity.class);
	private String activityId;
	private String activityDefinitionId;

	private String name;
	private String description;
	private Long objectId;
	/**
	 * Each l-prefixed Long holds the same instant as the Date field of the same name, in
	 * milliseconds since the epoch; the setters of either form overwrite the other.
	 */
	private Long lAcceptedTime;
	private Long lActivatedTime;
	private Long lLastStateTime;
	private Long lLimitTime;
	private Date acceptedTime;
	private Date activatedTime;
	private Date lastStateTime;
	private Date limitTime;
	private String resourceId;

	/**
	 * The Process reference and processId are set separately, and nothing here derives one from
	 * the other, so callers keep them consistent.
	 */
	private Process process;

	private String processId;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(String activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	private Long getlAcceptedTime() {
		return lAcceptedTime;
	}

	/**
	 * On null, the Long field is assigned first and the unboxing then throws NullPointerException,
	 * so the Date field keeps its old value.
	 */
	private void setlAcceptedTime(Long lAcceptedTime) {
		this.lAcceptedTime = lAcceptedTime;
		acceptedTime = new Date(lAcceptedTime.longValue());
	}

	private Long getlActivatedTime() {
		return lActivatedTime;
	}

	private void setlActivatedTime(Long lActivatedTime) {
		this.lActivatedTime = lActivatedTime;
		activatedTime = new Date(lActivatedTime.longValue());
	}

	private Long getlLastStateTime() {
		return lLastStateTime;
	}

	private void setlLastStateTime(Long lLastStateTime) {
		this.lLastStateTime = lLastStateTime;
		lastStateTime = new Date(lLastStateTime.longValue());
	}

	private Long getlLimitTime() {
		return lLimitTime;
	}

	private void setlLimitTime(Long lLimitTime) {
		this.lLimitTime = lLimitTime;
		limitTime = new Date(lLimitTime.longValue());
	}

	public Date getAcceptedTime() {
		return acceptedTime;
	}

	/**
	 * On null, the Date field is assigned first and getTime then throws NullPointerException, so
	 * the millisecond field keeps its old value.
	 */
	public void setAcceptedTime(Date acceptedTime) {
		this.acceptedTime = acceptedTime;
		this.lAcceptedTime = acceptedTime.getTime();
	}

	public Date getActivatedTime() {
		return activatedTime;
	}

	public void setActivatedTime(Date activatedTime) {
		this.activatedTime = activatedTime;
		this.lActivatedTime = activatedTime.getTime();
	}

	public Date getLastStateTime() {
		return lastStateTime;
	}

	public void setLastStateTime(Date lastStateTime) {
		this.lastStateTime = lastStateTime;
		this.lLastStateTime = lastStateTime.getTime();
	}

	public Date getLimitTime() {
		return limitTime;
	}

	public void setLimitTime(Date limitTime) {
		this.limitTime = limitTime;
		this.lLimitTime = limitTime.getTime();
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/**
	 * When domain is null or equals "plusworkflow", the connection uses the given password; for
	 * any other domain it connects with an empty password.
	 */
	public void openActivity(SharkTransaction st, String domain, String userName, String userPassword) throws Exception {
		ExecutionAdministration ea1 = (Shark.getInstance()).getAdminInterface().getExecutionAdministration();
		if (domain == null || domain.compareTo("plusworkflow") == 0) {
			ea1.connect(userName, userPassword, "KlientTestowy", null);
		} else {
			ea1.connect(userName, "", "KlientTestowy", null);
		}

		WfResource newResourcer = ea1.getResource(userName);
		WfAssignment currentAssignment = null;
		currentAssignment = SharkFunctions.GetWfAssignment(ea1, processId, activityId, userName);

		// Both checks must pass: an assignment must exist for this user, and the user's resource
		// must list it among its work items; otherwise an exception is thrown.
		if (currentAssignment != null && newResourcer.is_member_of_work_items(currentAssignment)) {
			String sActivityState = currentAssignment.activity().state();// potrzebne

			// A suspended activity is rejected before any state change or database write.
			if (sActivityState.compareTo("open.not_running.suspended") == 0) {
				log.warn("Użytkownik: " + userName + " nie może wykonać tego zadania gdyz jest ono zawieszone");
				throw new Exception("Użytkownik: " + userName + " nie może wykonać tego zadania gdyz jest ono zawieszone");
			}

			String activityState = "";

			WfActivity currentActivity = currentAssignment.activity();
			// Only an assignment that is not yet accepted is moved to open.running and gets its
			// accepted time saved; an accepted one passes through unchanged.
			if (!currentAssignment.get_accepted_status()) {
				activityState = currentActivity.state();
				log.debug("Current state:" + activityState);

				if (activityState.compareToIgnoreCase("open.running") != 0) {
					log.debug("zmieniam stan na OPEN.");

					// If change_state fails, the exception is logged and rethrown, so
					// SaveAcceptedTime is not reached.
					try {
						currentActivity.change_state("open.running");
						log.debug("stan zadania zmieniony pomyslnie");

					} catch (Exception e) {
						log.error("Error - ProcessActivityAction", e);
						throw e;
					}
				}

				DBManagement.SaveAcceptedTime(activityId, true);

			} else {
				log.debug("zadanie zostało już przetworzone");
				activityState = currentActivity.state();
			}

			return;

		} else {
			log.debug("Użytkownik: " + userName + " nie może wykonać tego zadania");
			throw new Exception("Użytkownik: " + userName + " nie może wykonać tego zadania");
		}
	}

	/**
	 * The context is read from the engine on each call, using the current processId and activityId
	 * fields.
	 */
	public Map<String, Object> getContextMap() {
		return SharkFunctions.getActivityContext(processId, activityId);
	}

	public List<ActivityVariable> getDocuments(String userName) {
		return null;
	}
}

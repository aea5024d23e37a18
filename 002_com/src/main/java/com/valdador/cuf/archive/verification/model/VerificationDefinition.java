/*
 * Groups a process id, an activity id, the strategy that picks the documents and the list of
 * conditions into one mutable holder with no validation. The mode's findDocuments takes a process
 * id and an activity id, which are the values this object keeps.
 */
package com.valdador.cuf.archive.verification.model;

import com.valdador.cuf.archive.verification.VerificationMode;

import java.util.List;

/**
 * What to verify: the process and activity, which of their documents, and the conditions.
 */
public class VerificationDefinition {

	private String processId;
	private String activityId;
	/**
	 * The strategy whose findDocuments returns the documents for a process and activity.
	 */
	private VerificationMode mode;
	/**
	 * Stored as given, not copied, so later changes to the caller's list show through here.
	 */
	private List<VerificationCondition> conditions;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public VerificationMode getMode() {
		return mode;
	}

	public void setMode(VerificationMode mode) {
		this.mode = mode;
	}

	public List<VerificationCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<VerificationCondition> conditions) {
		this.conditions = conditions;
	}
}

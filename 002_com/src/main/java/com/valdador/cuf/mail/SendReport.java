package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Which direct addresses a send reached and which failed.
 */
public class SendReport {

	private final List<String> successfulEmails = new ArrayList<>();
	private final List<String> failedEmails = new ArrayList<>();

	public List<String> getSuccessfulEmails() {
		return successfulEmails;
	}

	public List<String> getFailedEmails() {
		return failedEmails;
	}
}

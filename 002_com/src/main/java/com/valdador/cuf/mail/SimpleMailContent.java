/*
 * Holds a mail's subject, body, attachment paths and a display name for each path. Paths and names
 * are kept in step: setAttachments rebuilds every name from the file names, addAttachment appends
 * one path with its name, and getAttachedFiles pairs each path with its name in list order.
 */
package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;

public class SimpleMailContent implements MailContent {

	protected String subject;
	protected String content;
	private List<String> attachments = new ArrayList<>();
	/**
	 * Keyed by path, so adding the same path twice keeps two list entries but only the last name,
	 * and both entries then get that name.
	 */
	private Map<String, String> attachmentsNames = new HashMap<>();
	private Map<Long, String> documents = new HashMap<>();

	@Override
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public List<String> getAttachments() {
		return attachments;
	}

	@Override
	public List<FileAttachment> getAttachedFiles() {
		List<FileAttachment> attachments = new ArrayList<>();
		for (String path : this.attachments) {
			String name = attachmentsNames.get(path);
			attachments.add(new FileAttachment(name, path));
		}
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
		attachmentsNames.clear();
		for (String attachment : this.attachments) {
			attachmentsNames.put(attachment, getDefaultAttachmentName(attachment));
		}
	}

	public void addAttachment(String name, String path) {
		// A blank or null name falls back to the last segment of the path, e.g. "/tmp/report.pdf"
		// gives "report.pdf".
		if (!StringUtils.hasText(name)) {
			name = getDefaultAttachmentName(path);
		}
		this.attachments.add(path);
		this.attachmentsNames.put(path, name);
	}

	@Override
	public Map<Long, String> getDocuments() {
		return documents;
	}

	@Override
	public boolean hasAttachment() {
		return !attachments.isEmpty();
	}

	private String getDefaultAttachmentName(String path) {
		return FilenameUtils.getName(path);
	}

}

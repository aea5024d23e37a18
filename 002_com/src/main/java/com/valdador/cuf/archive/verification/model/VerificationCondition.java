/*
 * Holds one verification rule as plain mutable properties with no validation: the document class
 * by name and by id, a count, the comparison to apply and an optional file-name expression.
 * Nothing is checked when a value is set, so a condition can be half filled.
 */
package com.valdador.cuf.archive.verification.model;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * One condition: how many documents of a class (and, optionally, with a file name matching an
 * expression) must be attached.
 */
public class VerificationCondition {

	private String documentClassName;
	/**
	 * A boxed Long, so it stays null until it is set.
	 */
	private Long documentClassId;
	/**
	 * An int field, so it reads 0 until it is set.
	 */
	private int documentCount;
	/**
	 * Stays null until set, and the class gives it no default comparison.
	 */
	private ConditionType conditionType;
	/**
	 * Null when not set.
	 */
	private String fileNameRegExp;

	public String getDocumentClassName() {
		return documentClassName;
	}

	public void setDocumentClassName(String documentClassName) {
		this.documentClassName = documentClassName;
	}

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public int getDocumentCount() {
		return documentCount;
	}

	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}

	public ConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(ConditionType conditionType) {
		this.conditionType = conditionType;
	}

	public String getFileNameRegExp() {
		return fileNameRegExp;
	}

	public void setFileNameRegExp(String fileNameRegExp) {
		this.fileNameRegExp = fileNameRegExp;
	}
}

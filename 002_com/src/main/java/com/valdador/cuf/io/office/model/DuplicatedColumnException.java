/*
 * Unchecked error that carries the key and the header of the duplicate column, so callers can
 * report which column clashed.
 */
package com.valdador.cuf.io.office.model;

import com.valdador.cuf.exception.CUFServiceException;

/**
 * Two columns of a sheet map to the same key.
 */
public class DuplicatedColumnException extends CUFServiceException {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String header;

	public DuplicatedColumnException(String key, String header) {
		// For header "Amount" and key "amount", the message is "Duplicated column: Amount (key
		// amount)".
		super("Duplicated column: " + header + " (key " + key + ")");
		this.key = key;
		this.header = header;
	}

	public String getKey() {
		return key;
	}

	public String getHeader() {
		return header;
	}
}

package com.talrarex.CUF.util.extension;

/**
 * Checked error of the extension's tasks and helpers, with a message for the user.
 */
public class CUFException extends Exception {

	private static final long serialVersionUID = 1L;

	public CUFException(String message) {
		super(message);
	}
}

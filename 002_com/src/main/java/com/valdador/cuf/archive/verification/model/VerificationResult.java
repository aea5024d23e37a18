package com.valdador.cuf.archive.verification.model;

/**
 * The outcome of a verification: valid, or the message of the condition that failed.
 */
public class VerificationResult {

	public static final VerificationResult SUCCESS = new VerificationResult();

	private final boolean valid;
	private final String message;

	private VerificationResult() {
		this.valid = true;
		this.message = null;
	}

	/** A failed verification. */
	public VerificationResult(String message) {
		this.valid = false;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}

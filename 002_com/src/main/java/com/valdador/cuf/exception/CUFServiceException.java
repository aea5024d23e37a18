/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.valdador.cuf.exception;

public class CUFServiceException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public CUFServiceException() {
		super();
	}
	
	public CUFServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CUFServiceException(String message) {
		super(message);
	}
	
	public CUFServiceException(Throwable cause) {
		super(cause);
	}
}

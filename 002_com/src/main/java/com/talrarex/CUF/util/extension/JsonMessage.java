/*
 * A plain bean for the JSON reply of the extension's servlets: a success flag, a payload, a
 * message, an error text and a numeric status.
 */
package com.talrarex.CUF.util.extension;

/**
 * Odpowiedz JSON servletow rozszerzenia: powodzenie (domyslnie tak), dane, komunikat lub blad, status.
 */
public class JsonMessage {

	/**
	 * Starts true, so a reply reports success unless a caller sets it false.
	 */
	private boolean success = true;
	private Object data;
	private String message;
	private String errorMsg;
	private int status;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

package com.talrarex.CUF.database.formTemplate;

/**
 * A form template that cannot be saved or found as asked; the message is for the user.
 */
public class FormTemplateException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormTemplateException(String message) {
		super(message);
	}
}

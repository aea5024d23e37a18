package com.talrarex.CUF.util.extension.DocTemplates2Pdf.exception;

/**
 * A template that cannot be filled: a table without rows to fill, or a part whose XML no longer
 * reads after the values were put in. Unchecked, since PrepeareDoc's entry points declare nothing.
 */
public class InvalidTemplateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidTemplateException(String message) {
        super(message);
    }

    public InvalidTemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the workflow platform (see README): the icon of a confirmation window. */
package com.valdador.pwfl.workflow.form.validator.error;

public enum ConfirmationMessageType {
    QUESTION, INFO, WARNING, ERROR
}

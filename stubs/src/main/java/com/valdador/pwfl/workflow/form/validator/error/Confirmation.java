/* Stand-in for the workflow platform (see README): a question the user must confirm before the form is accepted. */
package com.valdador.pwfl.workflow.form.validator.error;

public class Confirmation {

    private final String message;
    private final String title;
    private String yesText;
    private String noText;
    private ConfirmationMessageType messageType = ConfirmationMessageType.QUESTION;

    public Confirmation(String message, String title) {
        this.message = message;
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getYesText() {
        return yesText;
    }

    public void setYesText(String yesText) {
        this.yesText = yesText;
    }

    public String getNoText() {
        return noText;
    }

    public void setNoText(String noText) {
        this.noText = noText;
    }

    public ConfirmationMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(ConfirmationMessageType messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "confirm [" + messageType + "] " + title + ": " + message;
    }
}

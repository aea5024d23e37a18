/* Stand-in for the workflow platform (see README): a notification shown to users. */
package com.talrarex.database.notifications;

public class Notification {

    private boolean failure;
    private String message;
    private String sender;

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}

/* Stand-in for the workflow platform (see README): the receiver of a notification. */
package com.talrarex.util.notifications;

public class NotificationReceiver {

    private final NotificationReceiverType type;
    private final String name;

    public NotificationReceiver(NotificationReceiverType type, String name) {
        this.type = type;
        this.name = name;
    }

    public NotificationReceiverType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}

/* Stand-in for the workflow platform (see README): who a notification goes to. */
package com.talrarex.util.notifications;

public enum NotificationReceiverType {
    USER, GROUP
}

/* Stand-in for the workflow platform (see README): whether a process definition's users get notifications. */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.NotificationConfiguration;

public class NotificationsResolver {

    private final NotificationConfiguration configuration;

    public NotificationsResolver(NotificationConfiguration configuration, String processDefId) {
        this.configuration = configuration;
    }

    /** True unless the configuration turns them off. */
    public boolean resolve() {
        return configuration != null && !Boolean.FALSE.equals(configuration.getEnabled());
    }
}
